package com.example.calnevan

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ConnectionViewModel(application: Application) : AndroidViewModel(application) {
    internal val phoneGrantStore = PhoneGrantStore(application)

    var phoneFolderGrants: List<PhoneFolderGrant> by mutableStateOf(phoneGrantStore.load())
        private set

    var backup: BackupState? by mutableStateOf(null)

    private var connection: PairingClient? = null
    private var token: String? = null
    private var fingerprint: String? = null

    init {
        val started = System.currentTimeMillis()
        // Removes photo sessions left by earlier runs and cached remote previews
        viewModelScope.launch(Dispatchers.IO) {
            // Only entries older than this model's start are removed, so a session created during
            // this run survives.
            application.cacheDir.listFiles()
                ?.filter { it.name.startsWith("photo-session-") && it.lastModified() < started }
                ?.forEach { it.deleteRecursively() }
            File(application.filesDir, "remote-thumbnails").deleteRecursively()
            // Only supported media files are deleted here; the directories themselves stay.
            File(application.cacheDir, "remote-media").walkTopDown()
                .filter { it.isFile && RemoteThumbnailLoader.supported(it.name) }
                .forEach { it.delete() }
        }
        viewModelScope.launch {
            BackupRepository.state.collect { backup = it }
        }
        // Publishes the authorized folders and answers the listings asked by the paired computer
        viewModelScope.launch {
            while (isActive) {
                // Snapshots the three fields so one pass uses a consistent set even if connect()
                // replaces them meanwhile.
                val connection = connection
                val token = token
                val fingerprint = fingerprint
                if (connection != null && token != null && fingerprint != null) {
                    // Any failure is swallowed so the loop simply retries on the next tick.
                    runCatching {
                        val sync = withContext(Dispatchers.IO) {
                            connection.phoneSync(token, phoneGrantStore.published(phoneFolderGrants, fingerprint))
                        }
                        val revoked = sync.optJSONArray("revoked")
                        if (revoked != null && revoked.length() > 0) {
                            // Revoked grants are dropped from memory first, then persisted.
                            val ids = (0 until revoked.length()).map(revoked::getString).toSet()
                            val updated = phoneFolderGrants.filterNot { it.id in ids }
                            phoneFolderGrants = updated
                            withContext(Dispatchers.IO) { phoneGrantStore.save(updated) }
                        }
                        val listings = sync.optJSONArray("listings") ?: JSONArray()
                        for (index in 0 until listings.length()) {
                            val listing = listings.getJSONObject(index)
                            // Each listing runs in its own child coroutine so one slow folder does
                            // not hold back the others or the next poll.
                            launch {
                                withContext(Dispatchers.IO) {
                                    // A grant must match both the id and this computer's
                                    // fingerprint and still be available; no match or several
                                    // matches give null and the listing fails.
                                    val grant = phoneFolderGrants.singleOrNull {
                                        it.id == listing.getString("folderId") &&
                                            it.fingerprint == fingerprint &&
                                            phoneGrantStore.available(it)
                                    }
                                    val result = runCatching {
                                        checkNotNull(grant) { "Cartella non autorizzata" }
                                        GrantedPhoneFiles(application, grant, listing.optBoolean("forWrite", false))
                                            .list(listing.getString("path"), 501, listing.optInt("offset"), false)
                                    }
                                    // On failure an empty array is sent with the failure flag set.
                                    val entries = result.getOrDefault(JSONArray())
                                    // One entry over the page size only tells that more entries follow
                                    val more = entries.length() > 500
                                    if (more) {
                                        entries.remove(500)
                                    }
                                    connection.phoneListing(
                                        token,
                                        listing.getString("id"),
                                        entries,
                                        result.isFailure,
                                        more,
                                        listing.optBoolean("forWrite", false),
                                    )
                                }
                            }
                        }
                    }
                }
                // Polls every two seconds; delay also ends the loop when the scope is cancelled.
                delay(2_000)
            }
        }
    }

    fun connect(connection: PairingClient, token: String, fingerprint: String) {
        this.connection = connection
        this.token = token
        this.fingerprint = fingerprint
    }

    fun allowPhoneFolder(requestId: String, grant: PhoneFolderGrant) {
        // Without an active connection the grant is neither stored nor published.
        val connection = connection ?: return
        val token = token ?: return
        val fingerprint = fingerprint ?: return
        // A grant with the same id is replaced, and the new one goes last.
        val updated = phoneFolderGrants.filterNot { it.id == grant.id } + grant
        phoneFolderGrants = updated
        phoneGrantStore.save(updated)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // The updated grants are published before the decision is reported.
                    connection.phoneSync(token, phoneGrantStore.published(updated, fingerprint))
                    connection.phoneAccessDecision(token, requestId)
                }
            }
        }
    }
}

private class GrantedPhoneFiles(
    private val context: android.content.Context,
    private val grant: PhoneFolderGrant,
    forWrite: Boolean,
) {
    /**
     * Direct file access is used only for a non-blank, readable directory path; otherwise the tree
     * URI is used.
     */
    private val directDocument =
        grant.directoryPath.takeIf { it.isNotBlank() }
            ?.let(::File)
            ?.takeIf { it.isDirectory && it.canRead() }

    private val root =
        directDocument?.let { DocumentFile.fromFile(it) }
            ?: DocumentFile.fromTreeUri(context, grant.uri.toUri())
    fun list(path: String, limit: Int, offset: Int, folders: Boolean): JSONArray {
        directDocument?.let { return listDirect(it, path, limit, offset, folders) }
        val directory = directory(path) ?: error("Percorso non disponibile")
        // The resolved directory must carry the last path segment as its name, unless the path is
        // the grant root itself.
        if (directory.name != path.substringAfterLast('/').takeUnless(String::isEmpty) && path != grant.relativePath) {
            error("Percorso fuori dalla cartella autorizzata")
        }
        // Hidden entries are skipped and only folders or only files are returned; a
        // case-insensitive sort keeps offsets stable across pages.
        return directory.listFiles()
            .filter { it.canRead() && it.name?.startsWith(".") == false && (folders == it.isDirectory) }
            .sortedBy { it.name.orEmpty().lowercase() }
            .drop(offset)
            .take(limit)
            .fold(JSONArray()) { files, file ->
                files.put(JSONObject().apply {
                    put("name", file.name)
                    put("size", if (folders) 0 else file.length())
                    put("modified", file.lastModified())
                })
            }
    }

    fun uploadTarget(path: String, name: String): RemoteUploadTarget {
        directDocument?.let { document ->
            val directory = direct(document, if (path.isEmpty()) grant.relativePath else path)
            require(directory.canWrite()) { "La cartella non consente il salvataggio" }
            val destination = File(directory, name)
            // Existing files are never overwritten.
            require(!destination.exists()) { "Esiste già un file con questo nome" }
            return RemoteUploadTarget(destination, null, grant)
        }
        val directory = directory(path) ?: error("Percorso non disponibile")
        require(directory.canWrite()) { "La cartella non consente il salvataggio" }
        require(directory.findFile(name) == null) { "Esiste già un file con questo nome" }
        // The document exists, empty, before any data is written.
        val document = directory.createFile("application/octet-stream", name)
        require(document != null) { "Impossibile creare il file" }
        return RemoteUploadTarget(null, document, grant)
    }

    private fun directory(path: String): DocumentFile? {
        val normalized = normalize(path)
        // Paths are relative to the grant: relativePath "DCIM" and path "DCIM/Camera" give
        // "Camera".
        val inside = if (normalized == grant.relativePath) "" else normalized.removePrefix("${grant.relativePath}/")
        val relative = inside.split('/').filter(String::isNotEmpty)
        var current = root
        for (name in relative) {
            // Any missing or non-directory segment makes the result null.
            current = current?.findFile(name)?.takeIf { it.isDirectory }
        }
        return current
    }

    private fun direct(root: File, path: String): File {
        val normalized = normalize(path)
        val relative = if (normalized == grant.relativePath) "" else normalized.removePrefix("${grant.relativePath}/")
        val base = root.canonicalFile
        // Canonical paths resolve ".." and symbolic links before the containment check.
        val target = File(base, relative).canonicalFile
        // The trailing separator stops base "/a/b" from accepting "/a/bc".
        val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
        require(target == base || target.path.startsWith(prefix)) { "Percorso fuori dalla cartella autorizzata" }
        return target
    }

    private fun listDirect(root: File, path: String, limit: Int, offset: Int, folders: Boolean): JSONArray {
        val directory = direct(root, path).takeIf(File::isDirectory) ?: error("Percorso non disponibile")
        return directory.listFiles().orEmpty()
            .filter { it.canRead() && !it.name.startsWith(".") && it.isDirectory == folders }
            .sortedBy { it.name.lowercase() }
            .drop(offset)
            .take(limit)
            .fold(JSONArray()) { files, file ->
                files.put(JSONObject().apply {
                    put("name", file.name)
                    put("size", if (folders) 0L else file.length())
                    put("modified", file.lastModified())
                })
            }
    }
}

/**
 * For example, "\DCIM\Camera\" becomes "DCIM/Camera" and "./DCIM/" becomes "DCIM".
 */
private fun normalize(path: String): String =
    path.replace('\\', '/').trim('/').removePrefix("./")
