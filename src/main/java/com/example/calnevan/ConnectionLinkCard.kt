/*
 * Shows the connection controls in a full-width Material 3 card and passes the view model, QR scan
 * launcher and prompt unchanged to the card's content composable.
 */
package com.example.calnevan

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

@Composable
fun ConnectionLinkCard(
    model: ConnectionViewModel,
    scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    scanPrompt: String
) {
    // Card runs its content lambda in a ColumnScope, which the ColumnScope extension content
    // function needs as its receiver.
    Card(
        modifier = Modifier.fillMaxWidth(),
        content = { ConnectionLinkCardContent(model, scanner, scanPrompt) }
    )
}
