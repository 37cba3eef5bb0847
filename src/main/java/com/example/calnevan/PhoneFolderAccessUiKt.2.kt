package com.example.calnevan

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.compose.runtime.MutableState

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
        // When openFile returns false, the dialog stays open and the error flag is left unchanged.
        openFile(context, file.uri, file.name) -> model.dismissReceivedFiles()
    }
}
