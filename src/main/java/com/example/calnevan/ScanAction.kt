/*
 * Starts a QR-only scan through the launcher the caller supplies, showing the given prompt; the
 * result comes back through that launcher's callback.
 */
package com.example.calnevan

import androidx.activity.compose.ManagedActivityResultLauncher
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

internal class ScanAction(
    private val scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val scanPrompt: String
) : () -> Unit {
    override fun invoke() {
        // Sound is off and orientation is unlocked.
        scanner.launch(
            ScanOptions()
                .setDesiredBarcodeFormats("QR_CODE")
                .setPrompt(scanPrompt)
                .setBeepEnabled(false)
                .setOrientationLocked(false)
        )
    }
}
