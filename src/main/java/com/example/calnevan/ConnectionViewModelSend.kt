/*
 * Uploads phone files, folders and content items into a remote destination through a
 * PairingClient, skipping files whose content already matches a remote copy. sendFiles first walks
 * every URI recursively, building SendFolder and SendSource lists and caching the remote listing
 * of each visited path. It then fingerprints same-name, same-size candidates on both sides, asks
 * the model to confirm all-duplicate or overwrite cases, creates missing folders, and hashes and
 * uploads each remaining file while updating the model's progress fields.
 */
package com.example.calnevan

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// === INVIO AL PC ======================================

private fun childPath(parent: String, name: String) = if (parent.isBlank()) name else "$parent/$name"

/**
 * skipped and copied are counters the caller reads afterwards; copied already holds the finished
 * uploads if a later file throws.
 */
internal suspend fun CoroutineScope.sendFiles(
    destination: String,
    connection: PairingClient,
    token: String,
    uris: List<Uri>,
    context: Context,
    model: ConnectionViewModel,
    skipped: Ref.IntRef,
    copied: Ref.IntRef,
) {
    fun openSource(uri: Uri): InputStream =
        openSource(context, uri)
    val ctx = currentCoroutineContext()
    val sources = ArrayList<SendSource>()
    val folders = ArrayList<SendFolder>()
    // Remote path to its entries, seeded with the destination; each folder's path is added before
    // its children are visited, so getValue(parent) in collect always finds an entry.
    val listings = mutableMapOf(destination to connection.allFiles(token, destination))

    // Percorsi lessicali con limite su file + cartelle: niente cicli di symlink
    // e nessuna struttura remota gigante.
    suspend fun collect(uri: Uri, parent: String, depth: Int) {
        ctx.ensureActive()
        // Over 64 levels deep or 2000 collected entries, check throws and the whole send aborts.
        check(depth <= 64 && sources.size + folders.size < 2000)
        val file = if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path!!) else null
        // A symlink, or a path containing . or .. segments, has a different canonical path and
        // fails here.
        file?.let { check(it.canonicalPath == it.absolutePath) }
        if (file != null && file.isDirectory) {
            val existing = listings.getValue(parent).firstOrNull { it.directory && it.name == file.name }
            // An existing remote folder of the same name is reused and listed; a new folder gets
            // an empty listing, so nothing inside it becomes a candidate or conflict.
            val path = existing?.path ?: childPath(parent, file.name)
            folders += SendFolder(parent, path, file.name, existing != null)
            listings[path] = if (existing != null) connection.allFiles(token, path) else emptyList()
            val children = file.listFiles() ?: error("Cartella non leggibile")
            for (child in children) collect(Uri.fromFile(child), path, depth + 1)
            return
        }
        var name = file?.name ?: "file"
        var size = file?.length() ?: -1L
        // Content URIs take name and size from OpenableColumns, keeping "file" and -1 when a
        // column is missing.
        if (file == null) context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                name = cursor.getString(0) ?: name
                if (!cursor.isNull(1)) size = cursor.getLong(1)
            }
        }
        // Unknown size is measured by reading the stream once, e.g. 100000 bytes arrive as 65536
        // then 34464.
        if (size < 0) {
            size = 0
            openSource(uri).use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    ctx.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    size += read
                    // massimo 4 GiB per file
                    check(size <= 4_294_967_296L)
                }
            }
        }
        require(size in 0L..4_294_967_296L)
        // Only a remote file with the same name and byte size becomes a candidate worth
        // fingerprinting.
        val candidate = listings.getValue(parent).firstOrNull {
            !it.directory && it.name == name && it.size == size
        }
        sources += SendSource(uri, parent, name, size, candidate != null, candidate)
    }
    for (uri in uris) collect(uri, destination, 0)

    // Una sola chiamata batch per i fingerprint remoti dei candidati;
    // se fallisce nessun file viene considerato già presente.
    val remoteByPath = try {
        connection.fingerprints(token, sources.mapNotNull { it.candidate })
    } catch (e: Throwable) {
        emptyMap<String, String>()
    }
    ctx.ensureActive()
    sources.filter { it.candidate != null }.forEach { source ->
        val remoteFingerprint = remoteByPath[source.candidate!!.path]
        source.duplicate = remoteFingerprint != null &&
            phoneChunkFingerprint(context, source.uri, source.size, { ctx.ensureActive() }) == remoteFingerprint
    }
    // If every file is a duplicate, the user may choose to resend all; declining sets skipped to
    // the full count and the return below uploads nothing.
    val replaceAll = sources.isNotEmpty() && sources.all { it.duplicate } &&
        model.confirmAllPresent(sources.size)
    skipped.element = if (replaceAll) 0 else sources.count { it.duplicate }
    if (sources.isNotEmpty() && skipped.element == sources.size) return
    // Non-duplicates whose name already exists remotely need one overwrite confirmation, otherwise
    // the send is cancelled.
    val conflicts = sources.filterNot { it.duplicate }.filter { source ->
        listings.getValue(source.parent).any {
            !it.directory && it.name == source.name
        }
    }
    if (conflicts.isNotEmpty() && !model.confirmAllPresent(conflicts.size, false)) {
        throw CancellationException("Sostituzione annullata")
    }

    // Maps walk paths to the real remote paths returned by mkdir; parents precede children in
    // folders, so the parent lookup succeeds.
    val directories = mutableMapOf(destination to destination)
    for (folder in folders) {
        directories[folder.path] = if (folder.existing) folder.path
        else connection.mkdir(token, directories.getValue(folder.parent), folder.name, true)
    }
    val transferred = sources.filter { replaceAll || !it.duplicate }
    model.transferTotal = transferred.sumOf { it.size }
    var done = 0L
    for (source in sources) {
        if (!replaceAll && source.duplicate) continue
        ctx.ensureActive()
        model.transferName = source.name
        // The file is hashed in its own pass before upload reopens it; the checks fail if its
        // length no longer equals the size recorded during collection.
        val digest = MessageDigest.getInstance("SHA-256")
        var actual = 0L
        openSource(source.uri).use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                ctx.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                actual += read
                check(actual <= source.size)
                digest.update(buffer, 0, read)
            }
        }
        check(actual == source.size)
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        // Progress is cumulative: done plus bytes sent of the current file, measured against
        // transferTotal.
        connection.upload(
            token, directories.getValue(source.parent), source.name, hash, source.size,
            { openSource(source.uri) },
            overwrite = replaceAll || source in conflicts,
            progress = { sent ->
                ctx.ensureActive()
                model.transferred = done + sent
            },
        )
        done += source.size
        copied.element++
        TransferNotifications.completed(context, true, source.name)
    }
}

/**
 * File URIs are opened directly; other schemes go through the ContentResolver, failing when it
 * returns no stream.
 */
internal fun openSource(context: Context, uri: Uri): InputStream =
    if (uri.scheme == ContentResolver.SCHEME_FILE) {
        val path = uri.path!!
        FileInputStream(File(path))
    } else {
        context.contentResolver.openInputStream(uri)
            ?: error("File non leggibile")
    }
