package com.example.calnevan

import android.app.Application
import android.content.ActivityNotFoundException
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calnevan.shared.MediaWorkPolicy
import com.calnevan.shared.PairingInvite
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * View model that drives remote media: opening photos and videos, fetching
 * their originals, and closing an open photo.
 */
class ConnectionViewModel(
    private val application: Application,
    private val mediaPolicy: MediaWorkPolicy,
) : AndroidViewModel(application) {
    private var activeInvite: PairingInvite? = null
    private var photoJob: Job? = null
    private var activeVideoOriginal: File? = null
    private var videoDownloading = false
    private var previewJob: Job? = null
    private var mediaGeneration = 0L
    internal var openedPhoto by mutableStateOf<ProgressivePhotoSession?>(null)
        private set
    private var localPhotoActive = false
    private var client: PairingClient? = null
    private var sessionToken: String? = null
    private var photoAccessJob: Job? = null
    @Volatile private var photoForeground = false
    fun openRemoteMedia(file: PcFile) {
        val connection = client ?: return; val token = sessionToken ?: return
        val invite = activeInvite ?: return
        // Media opens are refused while a preview, transfer or backup is in progress.
        if (previewLoading || transferring || backup.running || backupStarting) return
        if (RemoteThumbnailLoader.supported(file.name)) { openProgressivePhoto(file, connection, token, invite); return }
        if (!file.name.isVideo()) {
            // Each non-video open gets a new generation; older jobs still running then skip their
            // result, error message and previewLoading reset.
            mediaGeneration += 1
            val generation = mediaGeneration
            previewLoading = true; previewBytes = 0L; previewTotal = file.size
            openedOriginal = null
            previewJob = viewModelScope.launch {
                try {
                    val original = downloadOriginal(file, connection, token, invite) { previewBytes = it }
                    // Another open since this job started bumped the generation, so this result is
                    // stale and must not replace the newer state or message.
                    if (generation != mediaGeneration) return@launch
                    if (RemoteThumbnailLoader.supported(original.name)) openedOriginal = original
                    else { activeVideoOriginal = original; openSystemFile(application, original) }
                }
                catch (e: CancellationException) { throw e }
                catch (_: ActivityNotFoundException) {
                    if (generation == mediaGeneration) fileMessage = "Nessun lettore video disponibile sul telefono."
                }
                catch (_: Exception) { if (generation == mediaGeneration) fileMessage = "File non disponibile. Controlla spazio, permessi e connessione." }
                finally { if (generation == mediaGeneration) previewLoading = false }
            }
            return
        }
        // Only one video request is held at a time.
        if (openedVideo != null) return
        val source = connection.videoSource(token, file.path)
        // The hash key covers fingerprint, path, size and modified time, so a changed remote file
        // maps to a new directory; a partial file fails the length check and is ignored.
        val cached = File(
            application.cacheDir,
            "remote-media/${RemoteThumbnailLoader.hash("${invite.fingerprint}|${file.path}|${file.size}|${file.modified}")}/${file.name}"
        ).takeIf { it.isFile && it.length() == file.size }
        openedVideo = VideoPlaybackRequest(
            file.name,
            source.first,
            source.second,
            cached,
            file.size,
            download = { progress ->
                check(!transferring && !videoDownloading)
                videoDownloading = true
                try {
                    downloadOriginal(file, connection, token, invite, progress)
                } finally {
                    // Reset even when the download fails or is cancelled, so the check above does
                    // not block a retry.
                    videoDownloading = false
                }
            },
            onCancel = { connection.cancelTransfer() }
        )
        return
    }

    fun closePhoto() {
        val value = openedPhoto
        value?.let { mediaPolicy.focus(it.id, false) }
        // With no open session, or no connection to close it on, the flag falls back to the local
        // photo state.
        if (value == null) photoForeground = localPhotoActive
        val connection = client; val token = sessionToken
        if (value != null && (connection == null || token == null)) photoForeground = localPhotoActive
        if (value != null && connection != null && token != null) viewModelScope.launch(Dispatchers.IO) {
            closePhotoSession(connection, token, value, this@ConnectionViewModel)
        }
        openedPhoto = null; photoAccessJob?.cancel(); photoAccessJob = null; photoJob?.cancel(); photoJob = null
        // Only a session still downloading has a transfer to cancel.
        if (value?.downloading == true) client?.cancelTransfer()
        value?.directory?.let { directory -> viewModelScope.launch(Dispatchers.IO) { deleteDirectoryContents(directory) } }
    }
}
