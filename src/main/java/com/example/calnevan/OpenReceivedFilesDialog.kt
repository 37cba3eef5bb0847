/*
 * Shows a dialog of files received from the phone, once a list exists, no transfer is running and
 * no phone access prompt is pending. The composable reads the list and these flags from
 * ConnectionViewModel and gets its click lambdas from small helper functions. All of these share
 * one openError state, which a failed launch can set to true. openReceivedFile routes each file
 * tap: videos go to the model's in-app player, previewable files go to an ACTION_VIEW intent with
 * a resolved MIME type, and other files go to openFile. A successful open calls
 * dismissReceivedFiles, which is also what the dismiss button does.
 */
package com.example.calnevan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// Dialog listing the files received from the phone, with buttons to open them or their folders.
@Composable
fun OpenReceivedFilesDialog(model: ConnectionViewModel) {
    val context = LocalContext.current
    val files = model.receivedPhoneFiles
    // Nothing is drawn while the list is empty, a transfer is still running or an access prompt is
    // showing, so the dialog waits until all three clear.
    if (files.isEmpty() || model.transferring || model.phoneAccessPrompt != null) {
        return
    }
    // Keyed on files, so a new received list starts with the error line hidden; any button in the
    // dialog can flip it to true.
    val openError = remember(files) { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = model::dismissReceivedFiles,
        confirmButton = {
            if (files.size == 1) {
                // The open button appears only for exactly one file, because its click uses
                // files.single(); with two or more files the user taps a row in the list instead.
                TextButton(
                    onClick = receivedFilesOpenClick(files, model, context, openError)
                ) {
                    Text(appString(R.string.phone_open_file))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = receivedFilesDismissClick(model)) {
                Text(appString(R.string.phone_open_later))
            }
        },
        title = {
            Text(appString(R.string.phone_open_received_title))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(appString(R.string.phone_open_received_message))
                // Blank labels are dropped and duplicates merged, so three files saved in one
                // folder print a single "Saved in" line.
                val folderLabels = files
                    .map { it.folderLabel }
                    .filter { it.isNotBlank() }
                    .distinct()
                folderLabels.forEach { label ->
                    Text(
                        text = appText("Salvato in: $label", "Saved in: $label"),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // One folder button per distinct folderUri; files without a folder URI add no
                // button.
                files
                    .filter { it.folderUri != null }
                    .distinctBy { it.folderUri }
                    .forEach { file ->
                        TextButton(
                            onClick = receivedFileFolderClick(file, context, openError)
                        ) {
                            Text(appString(R.string.phone_open_received_open_folder))
                        }
                    }
                // Capping the height at 260 dp makes a long list scroll inside the dialog instead
                // of growing it.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 260.dp),
                    content = receivedFilesListContent(files, model, context, openError)
                )
                // Nothing in the dialog resets the flag, so the message stays until the files list
                // changes.
                if (openError.value) {
                    Text(
                        text = appString(R.string.phone_open_received_error),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    )
}

// Opens a received file from the received-files dialog: videos play in the app, previewable files
// go to a viewer app with a resolved MIME type, anything else goes through the system file opener.
// The dialog's error flag is set when no viewer app could be started.
private fun openReceivedFile(
    model: ConnectionViewModel,
    context: Context,
    error: MutableState<Boolean>,
    file: ReceivedPhoneFile,
) {
    when {
        // Checked first, so video files never reach the intent branches below and play inside the
        // app.
        isVideo(file.name) -> {
            model.openLocalVideo(file.uri, file.name)
            model.dismissReceivedFiles()
        }
        RemoteThumbnailLoader.supported(file.name) || isVideo(file.name) ->
            context.runCatching {
                startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(file.uri, contentResolver.getType(file.uri)?.takeUnless { it == "application/octet-stream" }
                        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.name.substringAfterLast('.', "").lowercase()) ?: "*/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }.onSuccess { model.dismissReceivedFiles() }.onFailure { error.value = true }
        // Fallback for all other names; the dialog closes only when openFile reports that an
        // activity started.
        openFile(context, file.uri, file.name) -> model.dismissReceivedFiles()
    }
}

/**
 * Only the single-file confirm button uses this, where files holds exactly one element; single()
 * throws on any other size.
 */
private fun receivedFilesOpenClick(
    files: List<ReceivedPhoneFile>,
    model: ConnectionViewModel,
    context: Context,
    error: MutableState<Boolean>,
): () -> Unit = { openReceivedFile(model, context, error, files.single()) }

private fun receivedFilesDismissClick(model: ConnectionViewModel): () -> Unit = { model.dismissReceivedFiles() }

// Shows the folder a file was saved in through the system file manager.
private fun receivedFileFolderClick(
    file: ReceivedPhoneFile,
    context: Context,
    error: MutableState<Boolean>,
): () -> Unit = {
    context.runCatching {
        // Asks for a directory view of folderUri; if no app starts, the error line shows but the
        // dialog stays open.
        startActivity(Intent(Intent.ACTION_VIEW)
            .setDataAndType(file.folderUri, DocumentsContract.Document.MIME_TYPE_DIR)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }.onFailure { error.value = true }
}

// One row per received file; a tap opens that file.
private fun receivedFilesListContent(
    files: List<ReceivedPhoneFile>,
    model: ConnectionViewModel,
    context: Context,
    error: MutableState<Boolean>,
): LazyListScope.() -> Unit = {
    items(files) { file ->
        TextButton(onClick = { openReceivedFile(model, context, error, file) }) {
            // One line per name keeps every row the same height inside the capped list.
            Text(file.name, maxLines = 1)
        }
    }
}

// Hands the file to an app that views its type; false when none could be started.
private fun openFile(context: Context, uri: Uri, name: String): Boolean = context.runCatching {
    // Here the type comes only from phoneFileMime(name), with no content resolver lookup.
    startActivity(Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, phoneFileMime(name))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}.isSuccess
