/*
 * Lists phone storage entries as PhoneFile values, either through a Storage Access Framework tree
 * or directly from a filesystem path. The tree variant asks the document provider for the current
 * document's children, and the path variant reads java.io.File entries. phoneRoot gives the
 * external storage path, and canBrowsePhone reports whether broad storage access is granted.
 */
package com.example.calnevan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import androidx.core.content.ContextCompat
import java.io.File

fun phoneFiles(context: Context, tree: Uri, current: Uri): List<PhoneFile> {
    // Children are addressed under the granted tree by the current document's id, so current must
    // belong to that tree.
    val children = DocumentsContract.buildChildDocumentsUriUsingTree(
        tree,
        DocumentsContract.getDocumentId(current)
    )
    return context.contentResolver.query(
        children,
        arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        ),
        null,
        null,
        null
    )?.use { cursor ->
        buildList {
            // Columns are read by position in projection order, and a missing size becomes -1
            // while a missing modification time becomes 0.
            while (cursor.moveToNext()) add(
                PhoneFile(
                    DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)),
                    cursor.getString(1) ?: "File",
                    if (cursor.isNull(2)) -1L else cursor.getLong(2),
                    if (cursor.isNull(3)) 0L else cursor.getLong(3),
                    cursor.getString(4) ?: "application/octet-stream"
                )
            )
        }
    }.orEmpty()
}

fun phoneRoot(): String = Environment.getExternalStorageDirectory().absolutePath

/**
 * From Android 11, only all-files access counts, while earlier versions need both the read and
 * write runtime permissions.
 */
fun canBrowsePhone(context: Context): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    Environment.isExternalStorageManager()
} else {
    listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
}

/**
 * Directories get size 0 and the directory MIME type, and an unreadable or missing path throws
 * IllegalStateException instead of returning an empty list.
 */
fun phoneFiles(path: String): List<PhoneFile> = File(path).listFiles()
    ?.map {
        PhoneFile(
            Uri.fromFile(it),
            it.name,
            if (it.isDirectory) 0L else it.length(),
            it.lastModified(),
            if (it.isDirectory) "vnd.android.document/directory" else "application/octet-stream"
        )
    }
    ?: error("Cartella non accessibile")
