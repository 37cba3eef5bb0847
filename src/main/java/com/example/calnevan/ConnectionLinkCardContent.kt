/*
 * Lays out the connection card's body as a padded column with a title, instructions, a QR scan
 * button, a remember-device checkbox, an optional disconnect button and a camera note. Each label
 * goes through appText as an Italian and English pair. The view model's busy, connected and
 * rememberDevice flags decide which controls are enabled or shown. User actions go to small
 * callback objects built from the model or the scan launcher.
 */
package com.example.calnevan

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

@Composable
internal fun ColumnScope.ConnectionLinkCardContent(
    model: ConnectionViewModel,
    scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    scanPrompt: String
) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
        Text(appText("Collega il PC", "Connect to your PC"), style = MaterialTheme.typography.titleLarge)
        Text(
            appText(
                "Apri Dispositivi sul computer, premi Genera QR code e scansiona il codice. Usa la stessa rete Wi-Fi.",
                "Open Devices on your computer, select Generate QR code, then scan it. Use the same Wi-Fi network."
            )
        )
        // Enabled only when the model is neither busy nor connected. For example, busy = false and
        // connected = true disables it, so no new scan can start while a link exists.
        Button(
            onClick = ScanAction(scanner, scanPrompt),
            enabled = !model.busy && !model.connected
        ) { Text(appText("Scansiona codice QR", "Scan QR code")) }

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Checkbox(checked = model.rememberDevice, onCheckedChange = ChangeRememberDevice(model))
            // The row aligns its children to the top, so this 12 dp top padding is what moves the
            // label down toward the checkbox's middle.
            Text(
                appText("Ricorda dispositivo", "Remember device"),
                modifier = Modifier.padding(top = 12.dp)
            )
        }
        // Only shown for a remembered device that is not connected yet
        if (model.rememberDevice && !model.connected) {
            // Disabled while the model is busy; a click runs model.disconnect() through
            // ConnectionDisconnectAction.
            OutlinedButton(onClick = ConnectionDisconnectAction(model), enabled = !model.busy) {
                Text(appText("Scollega", "Disconnect"))
            }
        }
        Text(
            appText(
                "La fotocamera serve solo per leggere il QR. Il codice scade dopo due minuti.",
                "The camera is only used to scan the QR code. The code expires after two minutes."
            ),
            style = MaterialTheme.typography.bodySmall
        )
        }
}
