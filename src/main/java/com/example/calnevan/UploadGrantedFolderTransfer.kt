/*
 * Builds a manifest of paths, sizes and SHA-256 hashes from a granted phone folder, sends it over
 * the pairing connection, and then uploads each file that the reply does not list as skipped. All
 * requested paths are walked recursively through one shared seen set before anything is sent, so
 * the totals are known first. If the first reply names verifyPaths, a sample is added to each of
 * those file entries and the manifest is sent again, which must return status ok. The two counter
 * refs report the skipped and sent counts back to the caller.
 */
package com.example.calnevan

import android.app.Application
import android.os.SystemClock
import java.security.MessageDigest
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun uploadGrantedFolderTransfer(
    model: ConnectionViewModel,
    grant: PhoneFolderGrant,
    request: JSONObject,
    connection: PairingClient,
    token: String,
    id: String,
    skippedFiles: Ref.IntRef,
    sentFiles: Ref.IntRef
) {
    val job = coroutineContext
    val workspace = GrantedPhoneFiles(model.getApplication<Application>(), grant)
    val manifest = JSONArray()
    val seen = LinkedHashSet<String>()
    // Collect the whole manifest before sending anything.
    val requested = request.getJSONArray("paths")
    // A directory's entry is added before its children are walked, so a parent always comes before
    // its contents in the manifest.
    for (index in 0 until requested.length()) collectPhoneEntries(seen, workspace, manifest, job, model, grant, requested.getString(index))
    // This first total counts every entry, and directories add zero.
    model.transferTotal = (0 until manifest.length()).sumOf { manifest.getJSONObject(it).getLong("size") }
    model.transferStarted = SystemClock.elapsedRealtime()
    var prepared = connection.phoneManifest(token, id, manifest)
    prepared.optJSONArray("verifyPaths")?.let { paths ->
        val verify = List(paths.length()) { paths.getString(it) }.toSet()
        val entriesByPath = List(manifest.length()) { manifest.getJSONObject(it) }.associateBy { it.getString("path") }
        // Each path to verify must be a file entry in this manifest, or require throws.
        require(verify.all { entriesByPath.containsKey(it) && !entriesByPath.getValue(it).getBoolean("directory") })
        verify.forEach { path ->
            job.ensureActive(); model.ensurePhoneFolder(grant.id)
            val entry = entriesByPath.getValue(path)
            // A null sample is stored as an empty string, so the entry still carries the key.
            entry.put("sample", workspace.sample(path, entry.getLong("size"), CheckActiveAction(job, model, grant)) ?: "")
                .put("sampleChecked", true)
        }
        prepared = connection.phoneManifest(token, id, manifest)
        check(prepared.optString("status") == "ok")
    }
    val skipped = prepared.optJSONArray("skipPaths")?.let { paths -> List(paths.length()) { paths.getString(it) }.toSet() }.orEmpty()
    skippedFiles.element = skipped.size
    // The total is recomputed so that it covers only the files that will be uploaded.
    model.transferTotal = List(manifest.length()) { manifest.getJSONObject(it) }.filter { it.getString("path") !in skipped }.sumOf { it.getLong("size") }
    val previous = Ref.LongRef()
    for (index in 0 until manifest.length()) {
        val entry = manifest.getJSONObject(index)
        if (entry.getBoolean("directory")) continue
        val path = entry.getString("path"); if (path in skipped) continue
        model.transferName = path; job.ensureActive(); model.ensurePhoneFolder(grant.id)
        val progress = UploadProgressListener(model, previous, job, grant)
        connection.upload(token, id, path, entry.getString("hash"), entry.getLong("size"), GrantedFileOpener(workspace, path), true) { progress(it) }
        // previous grows only after an upload returns, so the next listener is built with the
        // bytes of the files already sent.
        previous.element += entry.getLong("size"); sentFiles.element++
        TransferNotifications.completed(model.getApplication<Application>(), true, path.substringAfterLast('/'))
    }
}

private fun collectPhoneEntries(
    seen: MutableSet<String>,
    workspace: GrantedPhoneFiles,
    manifest: JSONArray,
    job: CoroutineContext,
    model: ConnectionViewModel,
    grant: PhoneFolderGrant,
    path: String
) {
    job.ensureActive(); model.ensurePhoneFolder(grant.id); phonePathParts(path)
    // Duplicate paths are skipped, including a child reached from two requested roots, and the
    // shared set caps the walk at 2000 distinct paths.
    if (!seen.add(path)) return
    check(seen.size <= 2000)
    val directory = workspace.isDirectory(path)
    val digest = MessageDigest.getInstance("SHA-256")
    var size = 0L
    // The file is streamed in 64 KiB chunks, and the size is counted from the bytes actually read;
    // check fails past 4,294,967,296 bytes.
    if (!directory) workspace.open(path).use { input ->
        val data = ByteArray(65536)
        while (true) {
            job.ensureActive(); model.ensurePhoneFolder(grant.id)
            val read = input.read(data)
            if (read < 0) break
            size += read
            check(size <= 4_294_967_296L)
            digest.update(data, 0, read)
        }
    }
    manifest.put(JSONObject().put("path", path).put("directory", directory).put("size", size)
        .put("hash", if (directory) "" else digest.digest().joinToString("") { "%02x".format(it) }))
    if (directory) {
        // Each directory lists at most 2000 children, and each child recurses with the same seen
        // set.
        val children = workspace.list(path, 2000)
        for (index in 0 until children.length()) collectPhoneEntries(seen, workspace, manifest, job, model, grant, children.getJSONObject(index).getString("path"))
    }
}
