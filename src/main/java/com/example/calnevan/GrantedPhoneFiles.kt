/*
 * Gives access to the folder of a PhoneFolderGrant, either as a plain filesystem directory or as a
 * Storage Access Framework document tree, picked in init by whether the chosen destination starts
 * with "content:". Each public method splits its slash path with phonePathParts, walks the parent
 * folders with directory(), then branches on whether the local File or the DocumentFile side is
 * set; after init exactly one of them is. On the local side, any entry whose canonical path
 * differs from its absolute path is refused, which keeps symbolic links out. Writes start from
 * temporaryFile(), and save() then moves or copies that file into place, calling checkActive
 * between steps so the caller can abort.
 */
package com.example.calnevan

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * With forWrite the grant's writeDestination is used instead of destination, and a read-only grant
 * is refused before any folder is touched.
 */
class GrantedPhoneFiles(
    private val context: Context,
    private val grant: PhoneFolderGrant,
    forWrite: Boolean = false
) {
    /**
     * Exactly one of root and tree is non-null after init, and every method branches on that to
     * pick the filesystem or the document-tree code.
     */
    private val root: File?
    private val tree: DocumentFile?
    private val selectedDestination = if (forWrite) grant.writeDestination else grant.destination

    init {
        if (forWrite && grant.readOnly) throw IllegalStateException("Accesso di sola lettura")
        if (selectedDestination.startsWith("content:")) {
            root = null
            tree = if (forWrite) PhoneReceiveDestination.documentDirectory(
                context,
                selectedDestination
            )
            else DocumentFile.fromTreeUri(
                context,
                Uri.parse(selectedDestination)
            )
            checkNotNull(tree) { "Cartella non disponibile" }
            // The tree must be a directory, and also writable when opened for writing; otherwise
            // construction throws IllegalStateException.
            check(tree.isDirectory && (!forWrite || tree.canWrite()))
        } else {
            val candidate = File(selectedDestination)
            // Only writers create a missing folder chain; for readers a missing folder fails the
            // check below.
            if (forWrite && !candidate.isDirectory) check(candidate.mkdirs())
            // The destination itself must not be reached through a symbolic link
            check(candidate.canonicalPath == File(
                File(candidate.parent).canonicalFile,
                candidate.name
            ).absolutePath)
            // Storing the canonical root means a child File built under it has equal absolute and
            // canonical paths unless a link lies in between, which the later checks rely on.
            root = candidate.canonicalFile
            tree = null
        }
    }

    /**
     * Walks the parts one level at a time from the root, creating missing folders only when create
     * is true, and throws IllegalStateException at a level that is missing, is not a directory, or
     * is reached through a link. The returned pair is set on the same side as root and tree.
     */
    private fun directory(
        parts: List<String>,
        create: Boolean = false
    ): Pair<File?, DocumentFile?> {
        var local = root
        var remote = tree
        for (name in parts) {
            if (local != null) {
                val next = File(local, name)
                if (create && !next.exists()) check(next.mkdir())
                check(next.canonicalPath == next.absolutePath && next.isDirectory)
                local = next
            } else {
                // Document trees are matched by display name; when create is true a missing name
                // is made as a new folder.
                val child = remote!!.findFile(name)
                    ?: if (create) remote.createDirectory(name) else null
                check(child != null && child.isDirectory)
                remote = child
            }
        }
        return local to remote
    }

    /**
     * Returns one JSON object per entry with name, path, directory, size and modified, sorted with
     * folders first and then by name, paged by offset and maxEntries. When strict is true, the
     * whole folder must fit: with 600 entries and maxEntries 500 it throws, while with strict
     * false and offset 500 it returns the last 100.
     */
    fun list(
        path: String,
        maxEntries: Int = 500,
        offset: Int = 0,
        strict: Boolean = true
    ): JSONArray {
        require(offset in 0..100000)
        val (local, remote) = directory(phonePathParts(path))
        val base = if (path.isBlank()) "" else "$path/"
        val rows = JSONArray()
        if (local != null) {
            // Linked entries are dropped silently; a null listing from the folder is reported as
            // unreadable.
            val items = local.listFiles()?.mapNotNull { item ->
                item.takeIf { it.canonicalPath == it.absolutePath }
            }
                ?: error("Cartella non leggibile")
            require(!strict || items.size <= maxEntries)
            items
                .sortedWith(compareByDescending<File> { it.isDirectory }.thenBy { it.name })
                .drop(offset)
                .take(maxEntries)
                .forEach { item ->
                    phonePathParts("$base${item.name}")
                    rows.put(
                        JSONObject().put("name", item.name)
                            .put("path", "$base${item.name}").put("directory", item.isDirectory)
                            .put("size", if (item.isDirectory) 0L else item.length())
                            .put("modified", item.lastModified())
                    )
                }
        } else {
            val items = remote!!.listFiles()
            require(!strict || items.size <= maxEntries)
            items
                .sortedWith(compareByDescending<DocumentFile> { it.isDirectory }.thenBy { it.name })
                .drop(offset)
                .take(maxEntries)
                .forEach { item ->
                    val name = item.name ?: return@forEach
                    phonePathParts("$base$name")
                    rows.put(
                        JSONObject().put("name", name)
                            .put("path", "$base$name").put("directory", item.isDirectory)
                            .put("size", if (item.isDirectory) 0L else item.length())
                            .put("modified", item.lastModified())
                    )
                }
        }
        return rows
    }

    /**
     * True only for a regular file; any exception, such as a bad path, a missing parent folder or
     * a link, becomes false.
     */
    fun existingFile(path: String) = runCatching {
        val parts = phonePathParts(path)
        require(parts.isNotEmpty())
        val (local, remote) = directory(parts.dropLast(1))
        if (local != null) {
            File(local, parts.last()).let {
                it.canonicalPath == it.absolutePath && it.isFile
            }
        } else remote!!.findFile(parts.last())?.isFile == true
    }.getOrDefault(false)

    /**
     * Like existingFile but also requires the byte length to equal size. The require sits outside
     * runCatching, so an empty path throws instead of returning false.
     */
    fun duplicate(path: String, size: Long): Boolean {
        val parts = phonePathParts(path)
        require(parts.isNotEmpty())
        return runCatching {
            val (local, remote) = directory(parts.dropLast(1))
            if (local != null) {
                File(local, parts.last()).let {
                    it.canonicalPath == it.absolutePath && it.isFile && it.length() == size
                }
            } else remote?.findFile(parts.last())
                ?.let {
                    it.isFile && it.length() == size
                } == true
        }.getOrDefault(false)
    }

    /**
     * Fingerprints the file with phoneChunkFingerprint only when duplicate finds a file of the
     * same size; otherwise the result is null. Local files are passed as a file Uri.
     */
    fun sample(path: String, size: Long, checkActive: () -> Unit = {}) = if (duplicate(path, size)) {
        val parts = phonePathParts(path)
        val (local, remote) = directory(parts.dropLast(1))
        if (local != null) {
            phoneChunkFingerprint(
                context, Uri.fromFile(File(local, parts.last())), size, checkActive
            )
        } else {
            remote?.findFile(parts.last())?.let { item ->
                phoneChunkFingerprint(context, item.uri, size, checkActive)
            }
        }
    } else null

    /**
     * A missing local entry yields false, but a missing tree entry throws.
     */
    fun isDirectory(path: String): Boolean {
        val parts = phonePathParts(path)
        require(parts.isNotEmpty())
        val (local, remote) = directory(parts.dropLast(1))
        return if (local != null) {
            File(local, parts.last()).also {
                check(it.canonicalPath == it.absolutePath)
            }.isDirectory
        } else {
            remote!!.findFile(parts.last())?.isDirectory
                ?: error("File non disponibile")
        }
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    fun open(path: String): InputStream {
        val parts = phonePathParts(path)
        require(parts.isNotEmpty())
        val (local, remote) = directory(parts.dropLast(1))
        if (local != null) {
            val file = File(local, parts.last())
            check(file.canonicalPath == file.absolutePath && file.isFile)
            return file.inputStream()
        }
        return context.contentResolver.openInputStream(
            remote!!.findFile(parts.last())!!.uri
        ) ?: error("File non leggibile")
    }

    /**
     * Creates every missing level of the path and reuses the existing ones.
     */
    fun mkdir(path: String) {
        check(!grant.readOnly)
        directory(phonePathParts(path), create = true)
    }

    /**
     * Local temporary files are made inside root with a leading dot, so the later renameTo stays
     * on the same filesystem; trees use the app cache instead.
     */
    fun temporaryFile(): File = if (root != null) File.createTempFile(
        ".synch-", ".part", root
    ) else File.createTempFile("synch-phone-", ".part", context.cacheDir)

    /**
     * Puts temp at path, creating parent folders. Without overwrite an existing file makes it
     * fail; with overwrite the old file is replaced, and it is returned with a display label and
     * URIs.
     */
    fun save(
        path: String,
        temp: File, checkActive: () -> Unit = {}, overwrite: Boolean = false
    ): ReceivedPhoneFile {
        check(!grant.readOnly)
        val parts = phonePathParts(path)
        require(parts.isNotEmpty())
        val (localParent, remoteParent) = directory(parts.dropLast(1), create = true)
        val name = parts.last()
        if (localParent != null) {
            val target = File(localParent, name)
            // When not replacing, createNewFile reserves the name and fails if the file already
            // exists.
            val replace = overwrite && target.exists()
            if (replace) {
                check(target.canonicalPath == target.absolutePath && target.isFile)
            } else check(target.createNewFile()) { "File già presente: confermare la sostituzione" }
            try {
                checkActive()
                // Fall back to copying when the temporary file cannot be moved into place
                if (!temp.renameTo(target)) {
                    // A new file that cannot be moved into place is an error; only a replacement
                    // falls back to copying, after a free-space check.
                    if (!replace) error("Sostituzione non disponibile")
                    check(localParent.usableSpace > temp.length())
                    FileInputStream(temp).use { input ->
                        target.outputStream().use { out ->
                            saveCopy(checkActive, input, out)
                        }
                    }
                }
            } catch (failure: Exception) {
                // Only a file this call created is removed; a file being replaced is left with
                // whatever was written.
                if (!replace) target.delete()
                throw failure
            }
            val storage = File(phoneRoot()).canonicalFile
            // The label is the parent's path under phoneRoot(); if the parent is not beneath it,
            // relativeTo throws and the absolute path is used instead.
            val relative = runCatching {
                localParent.canonicalFile.relativeTo(storage).invariantSeparatorsPath
            }
                .getOrDefault(
                    localParent.absolutePath
                )
            val uri = DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents",
                "primary:$relative"
            )
            return ReceivedPhoneFile(
                target.name,
                FileProvider.getUriForFile(context, "${context.packageName}.files", target),
                relative, uri
            )
        } else {
            val remote = remoteParent!!
            val existing = remote.findFile(name)
            val replace = overwrite && existing != null
            check(!replace || existing!!.isFile)
            check(existing == null || replace) {
                "File già presente: confermare la sostituzione"
            }
            // A replacement is first written under a new name so it doesn't collide, made of 8
            // random characters, a dash and at most the last 230 characters of the name, such as
            // "1a2b3c4d-report.pdf".
            val createName = if (existing != null) "${
                UUID.randomUUID().toString().take(8)
            }-${name.takeLast(230)}"
            else name
            val target = remote.createFile(phoneFileMime(name), createName)
                ?: error("File non creato")
            var backup: String? = null
            try {
                // If the created document's name differs from the requested one, the save fails
                // and the catch below deletes it.
                if (!replace) check(target.name == name)
                FileInputStream(temp).use {
                    // Mode "wt" truncates the document before the copy.
                    context.contentResolver.openOutputStream(target.uri, "wt")!!
                        .use { output ->
                            saveCopy(checkActive, it, output)
                        }
                }
                checkActive()
                // Move the old file aside, give the new one its name, then drop the old one
                if (replace) {
                    val backupName = "synch-old-${UUID.randomUUID()}"
                    check(existing!!.renameTo(backupName))
                    backup = backupName
                    check(target.renameTo(name))
                    check(target.name == name)
                    existing.delete()
                }
            } catch (failure: Exception) {
                target.delete()
                // If the old file was already moved aside, it gets its name back after the new one
                // is deleted.
                if (backup != null) existing?.renameTo(name)
                throw failure
            }
            // The label is the destination's writeLabel plus the parent folders; parts ["a", "b",
            // "c.txt"] add "/a/b".
            return ReceivedPhoneFile(
                target.name ?: createName, target.uri,
                PhoneReceiveDestination.writeLabel(
                    context,
                    selectedDestination
                ) + if (parts.size > 1) "/${
                    parts.dropLast(1)
                        .joinToString("/")
                }" else "", remote.uri
            )
        }
    }

    /**
     * Copies in 64 KiB chunks and calls checkActive before each read, so an exception from it
     * stops the copy partway through.
     */
    private fun saveCopy(checkActive: () -> Unit, input: InputStream, out: OutputStream) {
        val buffer = ByteArray(64 * 1024)
        while (true) {
            checkActive()
            val read = input.read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
        }
    }
}
