package com.example.calnevan

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calnevan.shared.MediaWorkPolicy
import com.calnevan.shared.PairingInvite
import com.calnevan.shared.ThumbnailPriorityQueue
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.walkTopDown
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConnectionViewModel(application: Application) : AndroidViewModel(application) {
    private val mediaPolicy = MediaWorkPolicy()
    private val bulkNetworkJobs = ConcurrentHashMap.newKeySet<Job>()
    private val thumbnailQueue = ThumbnailPriorityQueue<ThumbnailTask>()
    internal val thumbnailTasks = ConcurrentHashMap<String, ThumbnailTask>()
    internal val thumbnailJobs = ConcurrentHashMap<String, Job>()
    private var job: Job? = null
    private var photoAccessJob: Job? = null
    private var photoJob: Job? = null
    var openedVideo by mutableStateOf<VideoPlaybackRequest?>(null)
        private set

    @Volatile
    internal var photoForeground = false

    private suspend fun downloadOriginal(
        file: PcFile,
        connection: PairingClient,
        token: String,
        invite: PairingInvite,
        onProgress: (Long) -> Unit,
    ): File {
        var pending: File? = null
        try {
            return withContext(Dispatchers.IO) {
                val context = getApplication<Application>()
                val coroutineContext = currentCoroutineContext()
                // The name must be a single path component, so the target file always stays inside
                // its cache directory.
                require(file.name.isNotBlank() && file.name !in listOf(".", "..") && '/' !in file.name && '\\' !in file.name)
                // The directory is keyed by the hash of fingerprint, path, size and modified time,
                // so a changed remote file never reuses an old copy.
                val cache = File(
                    context.cacheDir,
                    "remote-media/${
                        RemoteThumbnailLoader.hash(
                            "${invite.fingerprint}|${file.path}|${file.size}|${file.modified}"
                        )
                    }",
                ).also { check(it.isDirectory || it.mkdirs()) }
                val target = File(cache, file.name)
                if (!target.isFile || target.length() != file.size) {
                    ensurePhoneSpace(context, context.cacheDir.absolutePath, file.size)
                    // Data goes to a .part file and is renamed only after its length matches, so a
                    // partial download never appears as the target.
                    val temp = File.createTempFile(".download-", ".part", cache)
                    pending = temp
                    connection.download(
                        token,
                        file.path,
                        temp,
                        onFileFailure = { coroutineContext.ensureActive() },
                        onProgress = { done ->
                            coroutineContext.ensureActive()
                            onProgress(done)
                        },
                    )
                    coroutineContext.ensureActive()
                    check(temp.length() == file.size)
                    check(temp.renameTo(target))
                    // Cleared so the finally block deletes the temp file only when a step before
                    // the rename failed.
                    pending = null
                }
                // Touching the target marks it newest, and it is left out of the eviction pass.
                target.setLastModified(System.currentTimeMillis())
                // Keep the cached originals under 200 MiB, dropping the oldest first.
                File(context.cacheDir, "remote-media").walkTopDown()
                    .filter { it.isFile && it != target }
                    .sortedByDescending { it.lastModified() }
                    .toList()
                    .fold(0L) { kept, item ->
                        val next = kept + item.length()
                        // Files are summed newest first against 200 MiB (209,715,200 bytes). The
                        // running total still counts deleted files, so once the limit is passed
                        // every older file goes too: with 150, 60 and 10 MiB, the 60 and the 10
                        // are deleted.
                        if (next > 209_715_200L) item.delete()
                        next
                    }
                target
            }
        } finally {
            pending?.delete()
        }
    }

    private fun openProgressivePhoto(
        file: PcFile,
        connection: PairingClient,
        token: String,
        invite: PairingInvite,
    ) {
        closePhoto()
        val immediate = thumbnail(file, true) ?: thumbnail(file, false)
        val session = ProgressivePhotoSession(file, immediate)
        openedPhoto = session
        photoForeground = true
        mediaPolicy.focus(session.id, true)
        // Stop background network work so the photo gets the bandwidth; pending thumbnails go back in the queue.
        thumbnailJobs.entries.toList().forEach { (fileId, job) ->
            thumbnailTasks[fileId]?.also { thumbnailQueue.offer(fileId, it) }
            job.cancel()
        }
        bulkNetworkJobs.toList().forEach(Job::cancel)
        // Recheck the original every two seconds; close the photo if it changed or access was lost.
        photoAccessJob = viewModelScope.launch {
            var accessScope: String? = null
            // The identity check ends polling once another session replaces this one.
            while (openedPhoto === session) {
                delay(2_000L)
                try {
                    val metadata = withContext(Dispatchers.IO) {
                        fetchPhotoMetadata(connection, token, file, session, this@ConnectionViewModel)
                    }
                    check(metadata.getLong("size") == file.size && metadata.getLong("modified") == file.modified)
                    metadata.getString("scope").also { scope ->
                        check(accessScope == null || accessScope == scope)
                        accessScope = scope
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the job is not treated as a failed check.
                    throw e
                } catch (e: Exception) {
                    // A newer photo may already be open; closing here would close that one
                    // instead.
                    if (openedPhoto !== session) return@launch
                    closePhoto()
                    withContext(Dispatchers.IO) { resetPhotoAfterFailure(this@ConnectionViewModel) }
                    setFileMessage("Foto non più disponibile. Controlla connessione e autorizzazioni.")
                    return@launch
                }
            }
        }
        photoJob = viewModelScope.launch {
            loadProgressivePhoto(connection, token, file, session, this@ConnectionViewModel)
        }
    }

}
