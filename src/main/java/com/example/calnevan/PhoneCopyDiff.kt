/*
 * Shows a bilingual confirmation dialog when files being copied collide with same-named files at
 * the destination. It completes the pending prompt's deferred answer with true to replace or false
 * to cancel. Nothing is drawn while the model holds no prompt.
 */
package com.example.calnevan

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun PhoneCopyDiffDialog(model: ConnectionViewModel) {
    // Returning early when no prompt is pending takes the dialog out of composition.
    val p = model.copyDiffPrompt ?: return
    // Dismissing outside the buttons also answers false, so whoever awaits the deferred is not
    // left waiting.
    AlertDialog(
        onDismissRequest = { p.answer.complete(false) },
        confirmButton = { TextButton(onClick = { p.answer.complete(true) }) { Text(appText("Sostituisci", "Replace")) } },
        dismissButton = { TextButton(onClick = { p.answer.complete(false) }) { Text(appText("Annulla copia", "Cancel copy")) } },
        title = { Text(appText("Sovrascrivere i file?", "Overwrite files?")) },
        text = {
            val msg = if (!p.sameSize) {
                // A false sameSize takes precedence over the count: count 1 with sameSize false
                // still gets the plural, unverifiable-content wording.
                appText("${p.count} file hanno già lo stesso nome nella cartella di destinazione, ma contenuto o dimensione diversi, oppure non verificabili. Vuoi sostituirli mantenendo il nome originale?",
                  "${p.count} files already have the same name in the destination folder, but different or unverifiable content or size. Replace them keeping the original name?")
            } else if (p.count == 1) {
                // The singular wording is used only when sameSize is true and count is exactly 1.
                appText("Il file è già presente nella cartella di destinazione con lo stesso nome, la stessa dimensione in byte e campioni del contenuto coincidenti. Vuoi sovrascriverlo?",
                  "The file is already in the destination folder with the same name, exact size in bytes and matching content samples. Do you want to overwrite it?")
            } else {
                appText("${p.count} file sono già presenti nella cartella di destinazione con lo stesso nome, la stessa dimensione in byte e campioni del contenuto coincidenti. Vuoi sovrascriverli?",
                  "${p.count} files are already in the destination folder with the same name, exact size in bytes and matching content samples. Do you want to overwrite them?")
            }
            Text(msg)
        }
    )
}
