package com.example.calnevan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
    // Nothing is shown while a transfer is running or a phone access prompt is open, so two
    // dialogs never stack. Returning before remember also drops the error flag while hidden.
    if (files.isEmpty() || model.transferring || model.phoneAccessPrompt != null) {
        return
    }
    // Keyed on the file list, so a new batch starts without an earlier open error.
    val openError = remember(files) { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = model::dismissReceivedFiles,
        confirmButton = {
            if (files.size == 1) {
                // Offered only for a single file.
                TextButton(
                    onClick = receivedFilesOpenClick(files, model, context, openError)
                ) {
                    Text(appString(R.string.phone_open_received))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = receivedFilesDismissClick(model)) {
                Text(appString(R.string.phone_open_received_choose_later))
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
                // Blank labels are skipped and repeats collapsed, so each folder is named once.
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
                // One button per distinct folder URI; files without a folderUri get no folder
                // button.
                files
                    .filter { it.folderUri != null }
                    .distinctBy { it.folderUri }
                    .forEach { file ->
                        TextButton(
                            onClick = receivedFileFolderClick(file, this, context, openError)
                        ) {
                            Text(appString(R.string.phone_open_received_open_folder))
                        }
                    }
                // Capped at 260dp so a long list scrolls inside the dialog instead of pushing the
                // rest out of view.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 260.dp),
                    content = receivedFilesListContent(files, model, context, openError)
                )
                // Shared by every open action in this dialog.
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
