/*
 * Opens local files either inside the app or in another app. isVideo decides by file extension.
 * openSystemVideo and openSystemFile turn a File into a FileProvider content URI and send it out
 * with an ACTION_VIEW intent. OriginalMediaDialog shows the file full screen through
 * OriginalImageView, and offers the same hand-off when that view reports a failure. Two state
 * flags, loading and error, are set by the view's callbacks and decide which overlay is drawn.
 */
package com.example.calnevan

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.File

/**
 * Takes the text after the last dot and lowercases it, so "Clip.MP4" gives "mp4" and matches. A
 * name with no dot gives an empty extension, which matches nothing and returns false.
 */
fun isVideo(name: String) = name.substringAfterLast('.', "").lowercase() in setOf("mp4", "mkv", "avi", "mov", "webm", "3gp", "mpeg", "mpg", "m4v")

fun openSystemVideo(context: Context, file: File) {
    // The authority is the package name plus ".files". getUriForFile throws if the file lies
    // outside the paths that provider exposes.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, phoneFileMime(file.name).takeIf { it.startsWith("video/") } ?: "video/*")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the viewer. If no app handles the
    // intent, the exception reaches the caller.
    context.startActivity(intent)
}

/** Hands a downloaded PC file to the app the system offers for its type; a missing app throws to the caller. */
fun openSystemFile(context: Context, file: File) {
    // This uses the same authority as openSystemVideo, but with no video fallback: the type is
    // whatever phoneFileMime returns.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    context.startActivity(
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, phoneFileMime(file.name))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}

@Composable
fun OriginalMediaDialog(file: File, onClose: () -> Unit) {
    val context = LocalContext.current
    // Both flags are keyed on file, so a new file starts again as loading with no error.
    var error by remember(file) { mutableStateOf(false) }
    var loading by remember(file) { mutableStateOf(true) }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            if (!error) {
                // The factory builds the view once. Its first callback only clears loading; the
                // second also sets error, which removes this view from the tree.
                AndroidView(
                    factory = { ctx ->
                        OriginalImageView(
                            ctx,
                            file,
                            { loading = false },
                            { loading = false; error = true }
                        )
                    },
                    modifier = Modifier.fillMaxSize().padding(top = 56.dp, bottom = 56.dp)
                )
            }
            // The spinner shows only until one of the two callbacks fires.
            if (loading && !error) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
            }
            if (error) {
                Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(appText("Questo formato richiede un’app compatibile.", "This format needs a compatible app."), color = Color.White)
                    // runCatching keeps a failed launch silent and leaves the dialog open; the
                    // dialog closes only when the launch succeeds.
                    TextButton(onClick = {
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, phoneFileMime(file.name))
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                        }.onSuccess {
                            onClose()
                        }
                    }) {
                        Text(appText("Apri con…", "Open with…"))
                    }
                }
            }
            // This is drawn after the content, so it stays on top inside the 56 dp band that the
            // view's padding leaves free.
            TextButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) { Text(appText("Chiudi", "Close")) }
            Text(appText("Qualità originale · Pizzica per ingrandire", "Original quality · Pinch to zoom"), Modifier.align(Alignment.BottomCenter).padding(16.dp), color = Color.White)
        }
    }
}
