package com.example.calnevan

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calnevan.shared.MediaWorkPolicy
import com.calnevan.shared.PairingInvite
import com.calnevan.shared.ThumbnailPriorityQueue
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref.IntRef

class ConnectionViewModel(
    application: Application
) : AndroidViewModel(application) {

    internal var client: PairingClient? = null
    internal var activeInvite: PairingInvite? = null
    internal var sessionToken: String? = null
    lateinit var thumbnailLoader: RemoteThumbnailLoader
        private set
    private lateinit var thumbnailQueue: ThumbnailPriorityQueue<ThumbnailTask>
    private lateinit var mediaPolicy: MediaWorkPolicy
    internal lateinit var thumbnailTasks: ConcurrentHashMap<String, ThumbnailTask>
    internal lateinit var thumbnailJobs: ConcurrentHashMap<String, Job>
    @Volatile
    private var visibleThumbnailKeys: Set<String> = emptySet()
    internal lateinit var persistedThumbnailKeys: ConcurrentHashMap.KeySetView<String, Boolean>
    private var photoGridPersistence = false

    fun prioritizeThumbnails(files: List<PcFile>, grid: Boolean) {
        if (activeInvite == null) return
        // Grid and list use different sizes, and the size is part of the key, so each size is
        // cached separately.
        val size = if (grid) 256 else 64
        // The visible set is replaced as a whole, never mutated, and is volatile so running loads
        // see the latest one.
        visibleThumbnailKeys = files.map { file ->
            thumbnailLoader.key(thumbnailIdentity(), file, size)
        }.toSet()
        thumbnailQueue.prioritize(visibleThumbnailKeys.toList())
    }

    fun requestThumbnail(file: PcFile, grid: Boolean = false) {
        val currentClient = client ?: return
        val token = sessionToken ?: return
        activeInvite ?: return
        if (!RemoteThumbnailLoader.supported(file.name) || file.directory) return
        val size = if (grid) 256 else 64
        val key = thumbnailLoader.key(thumbnailIdentity(), file, size)
        // With persistence on, a key already persisted or on disk is skipped; without it, only the
        // memory cache counts.
        if (photoGridPersistence && (
                persistedThumbnailKeys.contains(key) ||
                    thumbnailLoader.hasThumbnailFile(thumbnailIdentity(), file, size)
                )) return
        if (!photoGridPersistence && thumbnailLoader.getMemory(key) != null) return
        // A key that is already running or queued is not offered again.
        if (thumbnailJobs.containsKey(key)) return
        if (thumbnailQueue.contains(key)) return
        thumbnailQueue.offer(
            key,
            ThumbnailTask(file, size, currentClient, token, thumbnailIdentity(), photoGridPersistence)
        )
        pumpThumbnails()
    }

    // Runs at most four thumbnail loads at a time; each finished load pulls the next one.
    private fun pumpThumbnails() {
        if (!mediaPolicy.canStart(MediaWorkPolicy.Kind.THUMBNAIL)) return
        while (thumbnailJobs.size < 4) {
            val (key, task) = thumbnailQueue.poll() ?: return
            thumbnailTasks[key] = task
            // The job starts lazily so it is stored in thumbnailJobs before it runs; otherwise a
            // job that finished at once could remove its entry before the put, leaving a stale
            // entry that holds one of the four slots.
            val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
                try {
                    val invite = activeInvite
                    // The invite may have changed since the task was queued; tasks made for
                    // another machine are dropped without loading.
                    if (invite == null || invite.machineId != task.profile) return@launch
                    withContext(Dispatchers.IO) {
                        thumbnailLoader.load(
                            invite = invite,
                            file = task.file,
                            maxSizePx = task.size,
                            client = task.client,
                            sessionToken = task.sessionToken,
                            persistToDisk = task.persistent,
                            shouldContinue = { key in visibleThumbnailKeys }
                        )?.let { persistedThumbnailKeys += key }
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } finally {
                    thumbnailTasks.remove(key)
                    thumbnailJobs.remove(key)
                    // The slot is freed before pumping, so the next queued task can take it.
                    pumpThumbnails()
                }
            }
            thumbnailJobs[key] = job
            job.start()
        }
    }

    internal suspend fun photoGridPrepared(files: List<PcFile>, local: Boolean): Boolean {
        val identity = if (local) "phone-local" else thumbnailIdentity()
        return withContext(Dispatchers.IO) {
            thumbnailLoader.isFolderPrepared(identity, files)
        }
    }

    internal suspend fun preparePhotoGrid(
        files: List<PcFile>,
        local: Boolean,
        onProgress: (completed: Int, total: Int, failed: Int) -> Unit
    ) {
        // Directories, unsupported names and repeated paths are removed, so the total counts each
        // file once.
        val unique = files.filter { !it.directory && RemoteThumbnailLoader.supported(it.name) }
            .distinctBy { it.path }
        val currentClient = if (local) null else client ?: error("PC non connesso")
        val token = if (local) "" else sessionToken ?: error("PC non connesso")
        val identity = if (local) "phone-local" else thumbnailIdentity()
        val index = IntRef()
        val completed = IntRef()
        val failed = IntRef()
        onProgress(0, unique.size, 0)
        var cancellation: Throwable? = null
        try {
            coroutineScope {
                preparePhotoGridBatch(
                    files = unique,
                    index = index,
                    app = this@ConnectionViewModel,
                    identity = identity,
                    failed = failed,
                    completed = completed,
                    onProgress = onProgress,
                    local = local,
                    currentClient = currentClient,
                    token = token
                )
            }
        } catch (t: Throwable) {
            // Any failure, cancellation included, is held until the finish step has run.
            cancellation = t
        }
        // The outcome is recorded even when the batch failed or was cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            preparePhotoGridFinish(this@ConnectionViewModel, identity, unique, completed, failed)
        }
        cancellation?.let { throw it }
        // The revision moves only after a batch that completed without error.
        thumbnailRevision++
    }

    internal fun preparedThumbnailInMemory(file: PcFile): Bitmap? =
        thumbnailLoader.getMemory(thumbnailLoader.key(thumbnailIdentity(), file, 256))

    internal suspend fun preparedThumbnail(file: PcFile): Bitmap? {
        val identity = thumbnailIdentity()
        val key = thumbnailLoader.key(identity, file, 256)
        return withContext(Dispatchers.IO) {
            thumbnailLoader.load(identity, file, 256, { null }, persistToDisk = false)
        }?.also { persistedThumbnailKeys += key }
            ?: persistedThumbnailKeys.remove(key).let { null }
    }

    fun requestThumbnails(files: List<PcFile>, grid: Boolean = false) {
        files.distinctBy { it.path }.forEach { requestThumbnail(it, grid) }
    }

    fun thumbnail(file: PcFile, grid: Boolean = false): Bitmap? =
        if (activeInvite == null) null else thumbnailLoader.getMemory(
            thumbnailLoader.key(
                thumbnailIdentity(), file, if (grid) 256 else 64
            )
        )

    fun openRemoteImage(file: PcFile) = openRemoteMedia(file)

}
