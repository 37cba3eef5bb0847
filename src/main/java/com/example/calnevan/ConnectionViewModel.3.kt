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
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ConnectionViewModel(application: Application) : AndroidViewModel(application) {
    private val thumbnailLoader = RemoteThumbnailLoader(application)
    private val thumbnailRevisionState = mutableStateOf(0)
    private val openedOriginalState = mutableStateOf<OpenedMedia?>(null)
    private val previewLoadingState = mutableStateOf(false)
    private val previewBytesState = mutableStateOf(0L)
    private val previewTotalState = mutableStateOf(0L)
    private val mediaPolicy = MediaWorkPolicy()
    private val bulkNetworkJobs = ConcurrentHashMap.newKeySet<Job>()

    private val thumbnailQueue = ThumbnailPriorityQueue<ThumbnailTask>()
    private val thumbnailTasks = ConcurrentHashMap<String, ThumbnailTask>()
    private val thumbnailJobs = ConcurrentHashMap<String, Job>()
    private val secureStore = SecureDeviceStore(application)

    // I permessi concessi DAL telefono al PC.
    private val phoneGrantStore = PhoneFolderGrantStore(application)
    var phoneFolderGrants by mutableStateOf(phoneGrantStore.load())
        private set
    var phoneAccessPrompt by mutableStateOf<PhoneAccessPrompt?>(null)
        private set
    private var receivedPhoneFilesState by mutableStateOf<List<String>>(emptyList())
    private var grantingPhoneFolderState by mutableStateOf(false)

    private var activeInvite: PairingInvite? = null
    private var client: PairingClient? = null
    private var sessionToken: String? = null

    /**
     * An unreadable store falls back to empty settings. The device is then not remembered and gets
     * a new GUID.
     */
    private var saved = runCatching { secureStore.read() }.getOrElse { JSONObject() }

    private var rememberDeviceState by mutableStateOf(saved.optBoolean("remember", false))
    val rememberDevice get() = rememberDeviceState
    
    private var deviceGuidState by mutableStateOf(saved.optString("guid").ifBlank { UUID.randomUUID().toString() })
    val deviceGuid get() = deviceGuidState
    
    private var messageState by mutableStateOf("Nessun PC collegato")
    private var codeState by mutableStateOf("")

    private var hostState by mutableStateOf("")
    private var connectedState by mutableStateOf(false)
    
    private var busyState by mutableStateOf(false)
    private var fileMessageVisibleState by mutableStateOf(true)
    private val currentFileMessageState = mutableStateOf("")
    private var transferActiveState by mutableStateOf(false)
    var incomingPhoneOffer by mutableStateOf<PhoneOffer?>(null)
        private set
    private var transferTotalState by mutableStateOf(0L)
    private var transferUploadState by mutableStateOf(false)
    private var transferNameState by mutableStateOf("")
    private var transferBytesState by mutableStateOf(0L)
    
    private var listingState by mutableStateOf(false)
    private var listErrorState by mutableStateOf("")
    private var folderLabelState by mutableStateOf("PC")
    private var virtualRootState by mutableStateOf(false)
    private var folderState by mutableStateOf("")
    private var entriesState by mutableStateOf<List<PcFile>>(emptyList())
    private var nextOffsetState by mutableStateOf(-1)
    private var receiveSelection: List<PcFile> = emptyList()
    private var selectedDownloadState by mutableStateOf<PcFile?>(null)
    private var resumeFolder = ""

    // Stato globale del backup
    private var backupState by mutableStateOf(BackupMonitor.state.value)
    private var backupStartingState by mutableStateOf(false)

    @Volatile private var visibleThumbnailKeys = emptySet<String>()
    private val persistedThumbnailKeys = ConcurrentHashMap.newKeySet<String>()

    private var openedPhotoState by mutableStateOf<OpenedMedia?>(null)
    private var openedVideoState by mutableStateOf<OpenedMedia?>(null)
    private var copyDiffPromptState by mutableStateOf<CopyDiffPrompt?>(null)
    private var storageSpacePromptState by mutableStateOf<StorageSpacePrompt?>(null)

    init {
        val initStart = System.currentTimeMillis()
        viewModelScope.launch(Dispatchers.IO) {
            // Se un backup era in corso quando il processo è stato ucciso dal sistema, lo segnala.
            BackupMonitor.checkAndMarkAbnormalShutdown(application)
            android.util.Log.d(
                "ConnectionViewModel.init",
                "background initialisation finished after ${System.currentTimeMillis() - initStart} ms"
            )
        }

        // Ripristina lo stato del backup persistito.
        BackupMonitor.restore(application)
        
        // Raccolta globale del Monitor
        viewModelScope.launch {
            BackupMonitor.state.collect { state ->
                backupState = state
            }
        }

        // Sync periodico col PC ogni 2 s.
        viewModelScope.launch {
            var unsupportedClient: PairingClient? = null
            while (true) {
                delay(2_000L)
                val c = client ?: continue
                val token = sessionToken ?: continue
                // Polling pauses during transfers and backups. A client that answered 404 is
                // skipped from then on. Only a new client object resumes polling.
                if (!connected || transferring || backup.running || backupStarting ||
                    c === unsupportedClient
                ) continue
                val fingerprint = activeInvite?.fingerprint ?: continue
                try {
                    val res = withContext(Dispatchers.IO) {
                        syncPc(c, token, fingerprint)
                    }
                    // The sync ran off the main thread, so the user may have disconnected or
                    // re-paired meanwhile. A reply for an old client or token is dropped rather
                    // than applied to the current session.
                    if (client !== c || sessionToken != token) continue
                    // Refresh the stored PC name of this PC's grants when the sync reports a
                    // name like "Mac (123)" or "PC (123)".
                    res.optString("serverName", "").let { server ->
                        if (Regex("(?:Mac|PC) \\(\\d{3}\\)").matches(server)) {
                            val remapped = phoneFolderGrants.map {
                                if (it.fingerprint == fingerprint) it.copy(pcName = server) else it
                            }
                            // The store and state are written only on a real change. The store is
                            // written first, so state never shows grants that were not persisted.
                            if (remapped != phoneFolderGrants) {
                                withContext(Dispatchers.IO) { phoneGrantStore.update(remapped) }
                                phoneFolderGrants = remapped
                            }
                        }
                    }
                    // Drop the local grants of folders the PC reports as removed.
                    res.optJSONArray("removedFolders")?.let { arr ->
                        val ids = (0 until arr.length()).map { arr.getString(it) }.toSet()
                        val remaining = phoneFolderGrants.filterNot {
                            it.fingerprint == fingerprint && ids.contains(it.id)
                        }
                        // Grants are removed only for this PC's fingerprint. Equally named folders
                        // of other PCs stay.
                        if (remaining != phoneFolderGrants) {
                            withContext(Dispatchers.IO) { phoneGrantStore.update(remaining) }
                            phoneFolderGrants = remaining
                        }
                    }
                    // A reply without "access" clears any prompt shown earlier. The PC label is
                    // capped at 80 characters.
                    phoneAccessPrompt = res.optJSONObject("access")?.let {
                        PhoneAccessPrompt(
                            it.getString("id"),
                            it.getString("pc").take(80),
                            it.optBoolean("rootRead"),
                            it.optString("readScope", "root")
                        )
                    }
                    res.optJSONObject("listing")?.let { listing ->
                        // Applica il listing su IO.
                        withContext(Dispatchers.IO) {
                            applyListing(c, token, listing, fingerprint, application)
                        }
                    }
                    val currentOffer = res.optJSONObject("offer")?.let(PhoneOffer::parse)
                    // Likewise cleared to null when the reply has no offer.
                    incomingPhoneOffer = currentOffer
                    if (currentOffer != null) {
                        // A single matching writable grant accepts the offer; otherwise it is rejected.
                        if (currentOffer.folderId.isNotBlank()) {
                            // singleOrNull yields null for zero or several matches, so an
                            // ambiguous folder id is rejected like an unknown one. An offer with a
                            // blank folderId is neither accepted nor rejected here.
                            val matchedGrant = phoneFolderGrants.singleOrNull {
                                it.id == currentOffer.folderId && !it.readOnly &&
                                    it.fingerprint == fingerprint && phoneGrantStore.available(it)
                            }
                            if (matchedGrant != null) {
                                receiveGrantedOffer(currentOffer, matchedGrant)
                            } else {
                                rejectIncomingOffer(currentOffer.id)
                            }
                        }
                    } else {
                        // A receive request is handled only on ticks that carry no offer.
                        res.optJSONObject("receive")?.let { request ->
                            uploadGrantedFolder(request)
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation must propagate so the loop ends with viewModelScope. Otherwise
                    // the generic catch below would swallow it and keep polling.
                    throw e
                } catch (e: Exception) {
                    // A 404 marks this client as unsupported and stops polling it; other errors
                    // are retried on the next tick.
                    if (e is ServerResponseException && e.code == 404) {
                        // The check is by identity, so reconnecting with a fresh PairingClient
                        // clears this mark.
                        unsupportedClient = c
                    }
                }
            }
        }

        // Persiste subito il GUID
        saved.put("guid", deviceGuid)
        // A failed write is ignored. The GUID still holds for this process but a new one is made
        // on the next start.
        runCatching { secureStore.write(saved) }
        
        // Auto-reconnect needs both the remember flag and a stored credential.
        if (rememberDevice && saved.has("credential")) reconnect()
    }

}
