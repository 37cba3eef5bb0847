package com.example.calnevan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.File

/**
 * Where files sent by the PC land on the phone. The default is the app's own folder in Download;
 * when that cannot be created, the user picks a folder (a SAF tree) and the app folder is made
 * inside it. The stored value is a plain path or a tree URI, "" while none is set.
 */
object PhoneReceiveDestination {
    private const val FILE = "phone_receive_destination"
    private const val KEY = "destination"

    fun load(context: Context): String =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, "") ?: ""

    /**
     * Keeps read and write access to the picked tree across restarts, and creates the app folder in
     * it before the tree is stored; a tree where that fails throws and is not stored.
     */
    fun save(context: Context, tree: Uri) {
        context.contentResolver.takePersistableUriPermission(
            tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        documentDirectory(context, tree.toString())
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY, tree.toString()).apply()
    }

    /**
     * With no destination set, creates Download/<app folder> and stores it. If that fails nothing
     * is stored and the setup dialog asks for a folder.
     */
    fun prepare(context: Context) {
        if (load(context).isNotBlank()) return
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folderName(context))
        if ((folder.isDirectory || folder.mkdirs()) && folder.canWrite()) {
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY, folder.absolutePath).apply()
        }
    }

    /**
     * Writable grants write into the receive destination; the granted folder is used only while
     * none is set.
     */
    fun writeRoot(context: Context, destination: String): String = load(context).ifBlank { destination }

    /** The app folder inside a tree destination, created when missing. */
    fun documentDirectory(context: Context, destination: String): DocumentFile {
        val tree = checkNotNull(DocumentFile.fromTreeUri(context, Uri.parse(destination))) { "Cartella non disponibile" }
        val name = folderName(context)
        return tree.findFile(name)?.takeIf { it.isDirectory }
            ?: checkNotNull(tree.createDirectory(name)) { "Impossibile creare la cartella" }
    }

    /**
     * A folder as the user knows it: "primary:Download/Foto" and /storage/emulated/0/Download/Foto
     * both give "Download/Foto"; other volumes keep their name in front.
     */
    fun label(context: Context, destination: String): String {
        if (destination.startsWith("content:")) {
            val uri = Uri.parse(destination)
            val id = runCatching { DocumentsContract.getTreeDocumentId(uri) }
                .getOrElse { runCatching { DocumentsContract.getDocumentId(uri) }.getOrDefault("") }
            if (!id.contains(':')) return DocumentFile.fromTreeUri(context, uri)?.name ?: destination
            val volume = id.substringBefore(':')
            val path = id.substringAfter(':')
            return if (volume == "primary") path.ifBlank { volume } else "$volume/$path".trimEnd('/')
        }
        val file = File(if (destination.startsWith("file:")) Uri.parse(destination).path.orEmpty() else destination)
        return runCatching { file.relativeTo(File(phoneRoot())).invariantSeparatorsPath }
            .getOrNull()?.takeIf { it.isNotEmpty() && !it.startsWith("..") } ?: file.absolutePath
    }

    /** Where writes to destination actually go: into the app folder for a tree. */
    fun writeLabel(context: Context, destination: String): String =
        if (destination.startsWith("content:")) "${label(context, destination)}/${folderName(context)}"
        else label(context, destination)

    private fun folderName(context: Context) = context.getString(R.string.app_name)
}
