/*
 * Fingerprints a phone file from a file or content URI. It returns null if the file is a
 * directory, has another size, changes during the read or fails. Cancellation passes through.
 */
package com.example.calnevan

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.system.Os
import androidx.documentfile.provider.DocumentFile
import com.calnevan.shared.ChunkFingerprint
import java.io.File
import java.util.concurrent.CancellationException

fun phoneChunkFingerprint(
    context: Context,
    uri: Uri,
    size: Long,
    checkActive: () -> Unit = {}
): String? {
    return try {
        checkActive()
        // File URIs skip the metadata checks and go straight to ChunkFingerprint.file.
        if (uri.scheme == "file") {
            ChunkFingerprint.file(File(uri.path!!), size, checkActive)
        } else {
            val first = DocumentFile.fromSingleUri(context, uri) ?: return null
            val modified = first.lastModified()
            // A directory, or a length that differs from size, ends early with null.
            if (context.contentResolver.getType(uri) == DocumentsContract.Document.MIME_TYPE_DIR ||
                first.length() != size
            ) return null
            // A null descriptor makes the whole branch return null.
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { opened ->
                val before = Os.fstat(opened.fileDescriptor)
                opened.createInputStream().use { input ->
                    ChunkFingerprint.channel(input.channel, size, opened.startOffset, checkActive).also {
                        // The file must not have changed while it was being read.
                        val after = Os.fstat(opened.fileDescriptor)
                        // A failed check throws, and the catch below turns that into null.
                        check(
                            before.st_size == after.st_size &&
                                before.st_mtime == after.st_mtime &&
                                before.st_ctime == after.st_ctime
                        )
                    }
                }
            }?.also {
                checkActive()
                // Rechecks the length and modified time seen before opening.
                check(first.length() == size && first.lastModified() == modified)
            }
        }
    } catch (err: CancellationException) {
        // Rethrown so that cancellation is not taken for an unreadable file.
        throw err
    } catch (_: Exception) {
        null
    }
}
