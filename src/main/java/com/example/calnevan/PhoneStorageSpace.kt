/*
 * Works out how many bytes are free at a transfer destination and shows the dialog for a pending
 * low-space prompt. A destination can be a content URI, a file URI or a plain path, and -1 means
 * the free space could not be measured. The dialog reads that -1 as "unknown". It completes the
 * prompt's answer with false on dismiss or decline, and with true only from the continue button,
 * which appears only when canForce is set.
 */
package com.example.calnevan

import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.provider.DocumentsContract
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import java.io.File

fun phoneAvailableBytes(context: Context, destination: String): Long =
    if (destination.startsWith("content:")) {
        val uri = Uri.parse(destination)
        // Tries the tree document ID first, then the plain document ID. If both fail, the ID is
        // empty, so the volume is blank and the code falls through to the provider's roots query.
        val treeId = runCatching { DocumentsContract.getTreeDocumentId(uri) }
            .getOrElse { runCatching { DocumentsContract.getDocumentId(uri) }.getOrDefault("") }
        // An ID such as primary:Download gives the volume primary.
        val volume = treeId.substringBefore(':')
        // Prefer the real path metric over optional DocumentsProvider metadata.
        when {
            volume == "primary" -> StatFs(phoneRoot()).availableBytes
            // The colon check stops a whole ID that has no volume prefix from being used as a
            // mount directory name.
            volume.isNotBlank() && treeId.contains(':') && File("/storage/$volume").isDirectory -> StatFs("/storage/$volume").availableBytes
            else -> runCatching {
                // If the URI has no authority, the !! throws inside runCatching, and the result is
                // -1.
                context.contentResolver.query(DocumentsContract.buildRootsUri(uri.authority!!), arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID, DocumentsContract.Root.COLUMN_AVAILABLE_BYTES), null, null, null)?.use { cursor ->
                    var available = -1L
                    while (cursor.moveToNext()) {
                        // A single root row is accepted whatever its ID. With several rows, the
                        // root ID must equal the volume. Rows with no free-bytes value are
                        // skipped.
                        if ((cursor.count == 1 || cursor.getString(0) == volume) && !cursor.isNull(1)) { available = cursor.getLong(1); break }
                    }
                    available
                } ?: -1L
            }.getOrDefault(-1L)
        }
    } else {
        val start = if (destination.startsWith("file:")) {
            // A file URI with no path returns -1 from the whole function.
            Uri.parse(destination).path?.let(::File) ?: return -1L
        } else {
            File(destination)
        }
        var directory = start
        // Walks up to the nearest existing ancestor, so a folder that has not been created yet is
        // measured on the volume that will hold it. If no ancestor exists, the result is -1.
        while (!directory.exists()) { val parent = directory.parentFile ?: return -1L; directory = parent }
        StatFs(directory.absolutePath).availableBytes
    }

@Composable
fun PhoneStorageSpaceDialog(model: ConnectionViewModel) {
    val prompt = model.storageSpacePrompt ?: return
    // Sizes are shown in decimal megabytes, so 2500000 bytes appears as 2.5 MB.
    val base = appText("File: ${prompt.size / 1e6} MB · Liberi: ${if (prompt.available < 0L) "non verificabili" else "${prompt.available / 1e6} MB"}\n\nServe spazio per il file più oltre 100 MB liberi.", "File: ${prompt.size / 1e6} MB · Free: ${if (prompt.available < 0L) "unknown" else "${prompt.available / 1e6} MB"}\n\nEnough space for the file plus more than 100 MB free is recommended.")
    // Forcing takes priority, then an unmeasured destination, then a plain shortage that cannot be
    // overridden.
    val detail = if (prompt.canForce) appText("Il file entra, ma manca il margine di sicurezza. Vuoi continuare comunque?", "The file fits, but the safety margin is missing. Continue anyway?") else if (prompt.available < 0L) appText("Non riesco a verificare lo spazio di questa destinazione. Scegli un’altra cartella.", "Available space cannot be checked for this destination. Choose another folder.") else appText("Lo spazio non basta senza esaurire la memoria, anche considerando gli eventuali file temporanei di verifica. Libera spazio o scegli un’altra cartella. Non puoi forzare il trasferimento.", "There is not enough space without filling storage, including any temporary verification files. Free up space or choose another folder. This transfer cannot be forced.")
    AlertDialog(
        onDismissRequest = { prompt.answer.complete(false) },
        confirmButton = { if (prompt.canForce) TextButton({ prompt.answer.complete(true) }) { Text(appText("Continua comunque", "Continue anyway")) } },
        dismissButton = { TextButton({ prompt.answer.complete(false) }) { Text(appText("Rifiuta", "Decline")) } },
        title = { Text(appText("Spazio insufficiente", "Insufficient space")) },
        text = { Text("$base\n\n$detail") },
    )
}
