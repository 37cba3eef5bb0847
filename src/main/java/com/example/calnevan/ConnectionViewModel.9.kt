package com.example.calnevan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calnevan.shared.PairingInvite
import com.calnevan.shared.ThumbnailPriorityQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConnectionViewModel(application: Application) : AndroidViewModel(application) {
    private var client: PairingClient? = null
    private var job: Job? = null
    private var autoReconnectJob: Job? = null
    private var listJob: Job? = null
    private var resumeFolder: String? = null
    private var activeInvite: PairingInvite? = null
    private var sessionToken: String? = null
    private var photoGridPersistence = false
    private val thumbnailLoader = RemoteThumbnailLoader(application)
    private val thumbnailQueue = ThumbnailPriorityQueue<ThumbnailTask>()
    private val thumbnailTasks = ConcurrentHashMap<String, ThumbnailTask>()
    private val thumbnailJobs = ConcurrentHashMap<String, Job>()
    /**
     * This is read from other threads, so writes must be visible at once.
     */
    @Volatile
    private var visibleThumbnailKeys: Set<String> = emptySet()

    fun disconnect() {
        closePhoto(); thumbnailLoader.clearMemory(); openedVideo = null; cancelMediaPreview(); openedOriginal = null
        // The jobs are copied to a list before cancelling, since the map can change during the
        // loop.
        thumbnailQueue.clear(); thumbnailJobs.values.toList().forEach { it.cancel() }; thumbnailJobs.clear()
        incomingPhoneOffer = null
        phoneAccessPrompt = null; autoReconnectJob?.cancel(); autoReconnectJob = null; activeInvite = null
        // The listing is cancelled before the token and entries are cleared, so it cannot refill
        // them afterwards.
        cancelTransfer(); listJob?.cancel(); sessionToken = null; entries = emptyList(); folder = ""; nextOffset = -1; job?.cancel(); job = null; client?.close(); client = null
        connected = false; busy = false; code = ""; host = ""; message = "Nessun PC collegato"
    }

    fun refresh(path: String = folder, more: Boolean = false) {
        val currentClient = client ?: return
        // Only one listing runs at a time; the newer path replaces any earlier one still writing
        // entries.
        val token = sessionToken ?: return; listJob?.cancel()
        listJob = viewModelScope.launch {
            listing = true
            listError = ""
            if (!more) {
                entries = emptyList()
                nextOffset = -1
            }
            resumeFolder = path
            try {
                var offset = 0
                while (true) {
                    val reply = withContext(Dispatchers.IO) { requestListing(currentClient, token, path, offset) }
                    val array = reply.getJSONArray("entries")
                    val chunk = (0 until array.length()).map { i ->
                        array.getJSONObject(i).let { PcFile(it.getString("name"), it.getString("path"), it.getBoolean("directory"), it.getLong("size"), it.optLong("modified"), it.optString("version")) }
                    }
                    // Pages are appended, and an entry repeated across pages is kept once, by
                    // path, at its first position.
                    entries = (entries + chunk).distinctBy { it.path }
                    folder = path
                    folderLabel = reply.optString("label", path)
                    virtualRoot = reply.optBoolean("virtualRoot")
                    fileMessage = ""
                    val next = reply.getInt("nextOffset")
                    // Every page must move forward unless it ends the listing (negative offset).
                    check(next < 0 || next > offset)
                    offset = next
                    nextOffset = next
                    if (offset < 0) {
                        if (!virtualRoot && folder == path) {
                            withContext(Dispatchers.IO) { loadRootFallback(this@ConnectionViewModel, path) }
                        }
                        break
                    }
                }
            } catch (t: CancellationException) {
                // Cancellation must pass through, so a listing replaced by a newer refresh or
                // stopped by disconnect is never shown as a folder error.
                throw t
            } catch (e: Exception) {
                closePhoto()
                // A 401 or 403 attempts an automatic reconnect before the retry message is shown.
                if (e is ServerResponseException && e.code in listOf(401, 403)) {
                    withContext(Dispatchers.IO) { recoverUnauthorizedWithAutomaticReconnect() }
                }
                listError = "Accesso alle cartelle non disponibile. Sul PC apri Dispositivi → il tuo dispositivo → Aggiungi cartella condivisa, poi premi Riprova."
            } finally {
                listing = false
            }
        }
    }


    fun setPhotoGridPersistence(enabled: Boolean) {
        // Switching mode drops all queued and running thumbnail work; an unchanged value keeps it.
        if (photoGridPersistence == enabled) return
        photoGridPersistence = enabled
        thumbnailTasks.clear(); thumbnailQueue.clear(); thumbnailJobs.values.toList().forEach { it.cancel() }; thumbnailJobs.clear()
    }

    // True while a visible thumbnail is not cached yet but is still loading or queued.
    private fun visibleThumbnailsPending(): Boolean = visibleThumbnailKeys.any {
        thumbnailLoader.getMemory(it) == null && (thumbnailJobs.containsKey(it) || thumbnailQueue.contains(it))
    }

    /**
     * Thumbnails are keyed by both the invite fingerprint and the folder label, so equal labels
     * from different PCs stay apart.
     */
    private fun thumbnailIdentity(): String = "${activeInvite?.fingerprint.orEmpty()}|$folderLabel"

}
