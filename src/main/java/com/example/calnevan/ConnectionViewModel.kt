/*
 * Keeps the phone's side of a session with one paired computer: pairing from a QR invite,
 * reconnecting with a remembered credential, watching the link, browsing computer folders, loading
 * thumbnails and media previews, moving files in both directions, and answering the computer's
 * requests on folders the phone has granted. connect and reconnect build a PairingClient, set
 * client, sessionToken and activeInvite, then list the folder, reattach a running backup and stay
 * inside monitorConnection, so their finally blocks close the client only when that loop ends. A
 * second init block polls the computer every two seconds and turns its reply into grant updates,
 * access prompts, listing answers, incoming offers and upload requests. Transfers share one set of
 * gates (transferring, an original photo download, videoDownloading, backup.running,
 * backupStarting), so one runs at a time. Thumbnails pass through a priority queue into at most
 * four jobs and wait while a photo holds the foreground.
 */
package com.example.calnevan

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.provider.DocumentsContract
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calnevan.shared.MediaWorkPolicy
import com.calnevan.shared.PairingInvite
import com.calnevan.shared.StorageSpacePolicy
import com.calnevan.shared.ThumbnailPriorityQueue
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.walkTopDown
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.Ref.IntRef
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The two init blocks and the property initializers run in declaration order, so the first init
 * block may use only the constructor's application, while the second one, at the end, sees every
 * field already set.
 */
class ConnectionViewModel(private val application: Application) : AndroidViewModel(application) {
    init {
        // The time is taken before the launch, so only sessions last modified before this
        // ViewModel existed are deleted; session folders that this instance creates afterwards
        // survive the sweep.
        val started = System.currentTimeMillis()
        // Removes photo sessions left by earlier runs and cached remote previews
        viewModelScope.launch(Dispatchers.IO) {
            application.cacheDir.listFiles()
                ?.filter { it.name.startsWith("photo-session-") && it.lastModified() < started }
                ?.forEach { it.deleteRecursively() }
            File(application.filesDir, "remote-thumbnails").deleteRecursively()
            // In remote-media only files whose names the thumbnail loader supports are removed;
            // other cached originals, such as videos, stay for reuse by openRemoteMedia.
            File(application.cacheDir, "remote-media").walkTopDown()
                .filter { it.isFile && RemoteThumbnailLoader.supported(it.name) }
                .forEach { it.delete() }
        }
    }

    // Publishes this PC's grants; the reply carries what the PC asks of the phone.
    private fun syncPc(connection: PairingClient, token: String, fingerprint: String): JSONObject =
        connection.phoneSync(token, phoneGrantStore.published(phoneFolderGrants, fingerprint))

    // Answers one listing asked by the paired computer (a "listings" entry or the single "listing").
    private fun applyListing(connection: PairingClient, token: String, listing: JSONObject, fingerprint: String, application: Application) {
        // singleOrNull gives null both when no grant matches and when two do, so a duplicated
        // grant id is treated as not authorized.
        val grant = phoneFolderGrants.singleOrNull {
            it.id == listing.getString("folderId") &&
                it.fingerprint == fingerprint &&
                phoneGrantStore.available(it)
        }
        // A missing grant fails through checkNotNull inside runCatching, so it is reported like a
        // failed listing: empty entries with the failure flag set, not an exception.
        val result = runCatching {
            checkNotNull(grant) { "Cartella non autorizzata" }
            // Asks for 501 entries starting at the requested offset; the extra one decides the
            // "more" flag below. The forWrite flag is passed both to the listing and to the reply.
            GrantedPhoneFiles(application, grant, listing.optBoolean("forWrite", false))
                .list(listing.getString("path"), 501, listing.optInt("offset"), false)
        }
        val entries = result.getOrDefault(JSONArray())
        // One entry over the page size only tells that more entries follow
        val more = entries.length() > 500
        // Example: 501 entries come back, so entry index 500 is dropped and 500 are sent with
        // more=true; 500 or fewer are sent unchanged with more=false.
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

    /**
     * The invite of the current or last attempted computer; its fingerprint scopes thumbnail keys,
     * grants and cached media, and disconnect clears it.
     */
    internal var activeInvite: PairingInvite? = null
    private var job: Job? = null
    private var photoJob: Job? = null
    private var transferJob: Job? = null
    private var photoAccessJob: Job? = null
    /**
     * elapsedRealtime at the start of the current transfer, read by transferRemainingSeconds.
     */
    internal var transferStarted = 0L
    internal var activeVideoOriginal: File? = null
    private var fileMessageExpiry: Job? = null

    internal var localPhotoActive = false
    @Volatile
    internal var photoForeground = false
    private var autoReconnectJob: Job? = null
    /**
     * Decides whether new thumbnail tasks keep their result on disk; changing it through
     * setPhotoGridPersistence drops every queued and running task.
     */
    private var photoGridPersistence = false

    private var listJob: Job? = null
    private var previewJob: Job? = null
    /**
     * Bumped by openRemoteMedia and cancelMediaPreview; a preview download that finishes after the
     * counter moved leaves the screen and messages untouched.
     */
    private var mediaGeneration = 0L
    /**
     * Network attempts made by thumbnailImage; openProgressivePhoto cancels them so the opened
     * photo gets the bandwidth.
     */
    private val bulkNetworkJobs = ConcurrentHashMap.newKeySet<Job>()
    /**
     * Pending thumbnail tasks keyed by the loader key; prioritizeThumbnails moves the visible keys
     * forward.
     */
    private val thumbnailQueue = ThumbnailPriorityQueue<ThumbnailTask>()
    /**
     * Tasks whose job is running, kept so openProgressivePhoto can put them back in the queue
     * after cancelling their jobs.
     */
    internal val thumbnailTasks = ConcurrentHashMap<String, ThumbnailTask>()
    /**
     * Running thumbnail jobs by key; its size is the limit pumpThumbnails checks against four.
     */
    internal val thumbnailJobs = ConcurrentHashMap<String, Job>()
    private val secureStore = SecureDeviceStore(application)
    internal val phoneGrantStore = PhoneFolderGrantStore(application)

    /**
     * Built from secureStore when the ViewModel is created. Property initializers run in
     * declaration order, so secureStore must stay above this line. Later changes to the store
     * appear here only if this field is reassigned.
     * An unreadable store falls back to empty settings. The device is then not remembered and gets
     * a new GUID.
     */
    internal var saved = runCatching { secureStore.read() }.getOrElse { JSONObject() }

    /**
     * Replaced as a whole by prioritizeThumbnails; readers get a consistent set without locking.
     */
    @Volatile
    private var visibleThumbnailKeys: Set<String> = emptySet()
    /**
     * Keys known to have a stored thumbnail, so requestThumbnail skips them in persistent mode;
     * preparedThumbnail removes a key whose file is gone.
     */
    internal val persistedThumbnailKeys = ConcurrentHashMap.newKeySet<String>()

    val thumbnailLoader = RemoteThumbnailLoader(application)
    private val mediaPolicy = MediaWorkPolicy()

    // I permessi concessi DAL telefono al PC.
    var phoneFolderGrants by mutableStateOf(phoneGrantStore.load())
        private set
    var phoneAccessPrompt by mutableStateOf<PhoneAccessPrompt?>(null)
        private set

    /**
     * Starts from the stored "remember" flag; changeRememberDevice and its callers keep it and
     * saved in step.
     */
    private var rememberDeviceState by mutableStateOf(saved.optBoolean("remember", false))
    val rememberDevice get() = rememberDeviceState
    
    /**
     * A blank stored guid yields a new random UUID; the second init block writes it back so later
     * runs reuse it.
     */
    private var deviceGuidState by mutableStateOf(saved.optString("guid").ifBlank { UUID.randomUUID().toString() })
    val deviceGuid get() = deviceGuidState

    /**
     * Bumped when a thumbnail lands in the loader, so Compose readers of thumbnail() recompose.
     */
    var thumbnailRevision by mutableStateOf(0)
        internal set

    var openedOriginal by mutableStateOf<File?>(null)
        private set
    var previewLoading by mutableStateOf(false)
        private set
    // Progresso inline: bytes scaricati vs file totale
    var previewBytes by mutableStateOf(0L)
        internal set
    var previewTotal by mutableStateOf(0L)
        private set

    /**
     * photoForeground stays true while either the local viewer or a remote photo is open; once
     * both are closed, pumpThumbnails restarts the work that was held back.
     */
    fun localPhotoFocus(active: Boolean) {
        localPhotoActive = active
        mediaPolicy.focus("local-viewer", active)
        photoForeground = active || openedPhoto != null
        if (!photoForeground) {
            pumpThumbnails()
        }
    }

    // Attende che la foto in primo piano liberi la rete; un tentativo annullato mentre
    // una foto è in primo piano viene ripetuto invece di fallire.
    internal suspend fun thumbnailImage(
        connection: PairingClient,
        token: String,
        file: PcFile,
        large: Boolean = false,
        size: Int = 256,
    ): ByteArray = coroutineScope {
        // Taken once before the loop, so the logged queue time includes every wait behind a
        // foreground photo and every repeated attempt.
        val queued = SystemClock.elapsedRealtime()
        var bytes: ByteArray? = null
        while (bytes == null) {
            // Polls every 40 ms instead of suspending on a signal, so a photo closed elsewhere is
            // noticed within one step.
            while (photoForeground) {
                delay(40L)
            }
            // The attempt runs as its own child job and is listed in bulkNetworkJobs, so
            // openProgressivePhoto can cancel just this request without cancelling the caller.
            val attempt = async { thumbnailAttempt(connection, token, file, large, size) }
            bulkNetworkJobs.add(attempt)
            try {
                Log.i("SynchMedia", "THUMB_START queueMs=" + (SystemClock.elapsedRealtime() - queued))
                bytes = attempt.await()
            } catch (cancelled: CancellationException) {
                // A cancelled attempt is retried only while this scope is alive and a photo holds
                // the foreground; the outer loop then waits for the photo to close. A cancellation
                // of the caller itself, or one with no foreground photo, is rethrown.
                if (!isActive || !photoForeground) throw cancelled
            } finally {
                bulkNetworkJobs.remove(attempt)
            }
        }
        bytes
    }

    var receivedPhoneFiles by mutableStateOf<List<ReceivedPhoneFile>>(emptyList())
        internal set
    var grantingPhoneFolder by mutableStateOf(false)
        private set

    // Con enabled=false dimentica il dispositivo: cancella il segreto locale
    // e prova a revocare la stessa credenziale sul desktop.
    fun changeRememberDevice(enabled: Boolean) {
        // Disabling rebuilds saved with only the guid and remember=false, so credential, host,
        // port and fingerprint are dropped from storage before any network call.
        if (!enabled) {
            // The credential and client are read before saved is replaced, since the revoke below
            // needs them.
            val token = saved.optString("credential")
            val activeClient = client
            saved = JSONObject().put("guid", deviceGuid).put("remember", false)
            secureStore.write(saved)
            rememberDeviceState = false
            // Dimenticare il dispositivo disattiva anche il backup automatico.
            BackupMonitor.forget(getApplication())
            if (activeClient != null && token.isNotBlank()) {
                // The revoke runs before disconnect so the client is still open for the request;
                // the message then says whether the computer confirmed it.
                viewModelScope.launch {
                    val revoked = runCatching { withContext(Dispatchers.IO) { RevokedForget(activeClient, token)() } }.isSuccess
                    disconnect()
                    message = if (revoked) "Dispositivo dimenticato e accesso revocato." else "Rimosso dal telefono. PC non raggiungibile: revoca il dispositivo anche sul desktop."
                }
            } else {
                disconnect()
                message = "Dispositivo dimenticato sul telefono. Se il PC era offline, revocalo anche dalla sua lista Dispositivi."
            }
            return
        }
        // Enabling stores the flag first; a credential is requested only when a live session,
        // client and invite exist, otherwise the device is remembered at the next pairing.
        rememberDeviceState = true
        saved.put("remember", true)
        secureStore.write(saved)
        val session = sessionToken
        val activeClient = client
        val invite = activeInvite
        if (session != null && activeClient != null && invite != null) {
            viewModelScope.launch {
                try { remember(activeClient, session, invite) } catch (_: Exception) {
                    message = "Per ricordare questo PC effettua un nuovo abbinamento QR."
                }
            }
        }
    }

    /**
     * Exchanges the session for a lasting credential through rememberCredential on IO.
     */
    private suspend fun remember(connection: PairingClient, credential: String, invite: PairingInvite) {
        val sessionCredential = withContext(Dispatchers.IO) {
            rememberCredential(connection, credential)
        }
        // rememberDevice is checked again after the network call: if the switch was turned off
        // meanwhile, the new credential is handed to forgetCredential instead of being stored.
        if (rememberDevice) {
            saved.put("credential", sessionCredential)
                .put("host", invite.host)
                .put("port", invite.port)
                .put("fingerprint", invite.fingerprint)
                .put("remember", true)
            secureStore.write(saved)
            // From here the stored credential, not the pairing session, authorizes requests, and
            // recoverBackup reattaches a running backup with it.
            sessionToken = sessionCredential
            recoverBackup(connection, sessionCredential, invite)
        } else {
            withContext(Dispatchers.IO) { forgetCredential(connection, sessionCredential) }
        }
    }

    fun reconnect() {
        // Needs a stored credential and no work in progress. With a live client and session it
        // defers to retryConnection, which calls back here only when one of them is missing, so
        // the two do not loop.
        if (!saved.has("credential") || busy || connected) return
        val existingClient = client
        val savedSession = sessionToken
        if (existingClient != null && savedSession != null) {
            retryConnection()
            return
        }
        // Taken before disconnect, which clears folder to an empty string; resumeFolder is not
        // cleared by disconnect and serves as the fallback.
        val targetFolder = folder.ifBlank { resumeFolder }
        disconnect()
        job = viewModelScope.launch {
            busy = true
            var candidate: PairingClient? = null
            try {
                // A discovered address overrides the stored host and port; without one the stored
                // values are used. A host outside private IPv4 fails require and goes to the catch
                // below.
                val discovered = withContext(Dispatchers.IO) { findRememberedPc() }
                val recoveredHost = discovered?.first ?: saved.optString("host")
                require(PairingInvite.isPrivateIpv4(recoveredHost))
                val port = discovered?.second ?: saved.getInt("port")
                val invite = PairingInvite(
                    recoveredHost,
                    port,
                    saved.getString("fingerprint"),
                    "",
                    0L
                )
                val connection = PairingClient(invite)
                candidate = connection
                client = connection
                activeInvite = invite
                host = recoveredHost
                val credential = saved.getString("credential")
                message = "Riconnessione al PC ricordato…"
                // The status request proves the credential before anything is marked connected;
                // only then are the host and port found this time written back to storage.
                withContext(Dispatchers.IO) { StatusRequest(connection, credential)() }
                saved.put("host", recoveredHost).put("port", invite.port)
                secureStore.write(saved)
                sessionToken = credential
                connected = true
                busy = false
                message = "PC ricordato connesso"
                refresh(targetFolder)
                recoverBackup(connection, credential, invite)
                // monitorConnection returns only when sessionToken becomes null or throws, so the
                // finally below runs only at the end of the session.
                monitorConnection(connection)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                connected = false
                busy = false
                sessionToken = null
                cancelTransfer()
                // The error kind decides the outcome: recoverable failures schedule an automatic
                // retry, others leave the device disconnected with an authorization message.
                if (recoverableConnectionFailure(error)) {
                    message = "PC non raggiungibile. Verifico di nuovo la connessione automaticamente…"
                    scheduleAutoReconnect()
                } else {
                    message = "Accesso non autorizzato o identità del PC non valida. Verifica il dispositivo sul server."
                }
            } finally {
                // The client is closed when the job ends, and the field is cleared only if it
                // still holds this client, so a client installed by a newer connect or reconnect
                // stays.
                candidate?.close()
                if (client === candidate) client = null
            }
        }
    }

    private var resumeFolder: String = ""
    var message by mutableStateOf("Nessun PC collegato")
        private set
    var code by mutableStateOf("")
        private set
    var host by mutableStateOf("")
        private set
    var connected by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var fileMessageVisible by mutableStateOf(false)
        private set
    private var currentFileMessage by mutableStateOf("")
    var fileMessage: String
        get() = currentFileMessage
        internal set(value) {
            currentFileMessage = value
            scheduleFileMessageExpiry()
        }
    private var transferActive by mutableStateOf(false)
    var incomingPhoneOffer by mutableStateOf<PhoneOffer?>(null)
        private set
    var transferTotal by mutableStateOf(0L)
        internal set
    var transferUpload by mutableStateOf(false)
        private set
    var transferName by mutableStateOf("")
        internal set

    private suspend fun monitorConnection(client: PairingClient) {
        var consecutiveFailures = 0
        var lastSuccessfulCheck = SystemClock.elapsedRealtime()
        // Example: after one failure the next check waits 2 s, after three 6 s, and from five
        // failures on 10 s.
        while (true) {
            // Back off by 2 s per failure, capped at the normal 10 s polling interval
            val delayMs = if (consecutiveFailures == 0) 10_000L else (2_000L * consecutiveFailures).coerceAtMost(10_000L)
            delay(delayMs)
            // The loop ends when sessionToken is cleared, which disconnect does.
            val token = sessionToken ?: break
            try {
                withContext(Dispatchers.IO) { client.status(token) }
                val wasDegraded = consecutiveFailures > 0
                consecutiveFailures = 0
                lastSuccessfulCheck = SystemClock.elapsedRealtime()
                connected = true
                message = "PC collegato. Canale HTTPS verificato."
                // A refresh follows only a recovery from failures, and not during a transfer or
                // listing, so a steady link does not reload the folder every ten seconds.
                if (wasDegraded && !transferring && !listing) {
                    refresh(folder.ifBlank { resumeFolder })
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A non-recoverable error leaves the loop and reaches the catch of connect or
                // reconnect, which resets the connection state.
                if (!recoverableConnectionFailure(error)) throw error
                consecutiveFailures++
                val offlineLongEnough = SystemClock.elapsedRealtime() - lastSuccessfulCheck >= 90_000L
                connected = transferring || !offlineLongEnough
                message = "Rete temporaneamente non disponibile · riconnessione automatica…"
                // Looks for the computer again, so a changed address can be used by the next
                // status check.
                withContext(Dispatchers.IO) { client.rediscover() }
            }
        }
    }

    fun retryConnection() {
        if (busy) return
        val currentClient = client
        val token = sessionToken
        // With a live client and session only the status is checked; a recoverable failure keeps
        // both, so the next poll or retry can succeed, while other failures disconnect.
        if (currentClient != null && token != null) {
            viewModelScope.launch {
                busy = true
                try {
                    message = "Riconnessione al PC…"
                    withContext(Dispatchers.IO) { retryConnectionStatus(currentClient, token) }
                    connected = true
                    message = "PC riconnesso"
                    if (!transferring) refresh(folder.ifBlank { resumeFolder })
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (recoverableConnectionFailure(error)) {
                        message = "PC temporaneamente non raggiungibile. Riprovo automaticamente…"
                    } else {
                        disconnect()
                        message = "Accesso non autorizzato o identità del PC non valida. Verifica il dispositivo sul server."
                    }
                } finally {
                    busy = false
                }
            }
            return
        }
        // Without a client or session, a remembered device goes through a full reconnect.
        if (rememberDevice && saved.has("credential")) {
            connected = false
            reconnect()
        }
    }

    private fun scheduleAutoReconnect() {
        // Skips when a retry is already pending, no invite exists, or there is neither a session
        // nor a remembered credential to retry with.
        if (autoReconnectJob?.isActive == true || activeInvite == null || (sessionToken == null && !(rememberDevice && saved.has("credential")))) return
        // The 1.5 s delay lets the failing job's finally clear client first, so retryConnection
        // takes the reconnect path for a remembered device.
        autoReconnectJob = viewModelScope.launch {
            delay(1_500)
            if (!connected && !busy) retryConnection()
        }
    }

    private var transferBytes by mutableStateOf(0L)

    var transferring: Boolean
        get() = transferActive
        /**
         * The setter drives the notification and the message countdown. The start is wrapped in
         * runCatching, so a failed notification does not stop the transfer.
         */
        private set(value) {
            transferActive = value
            if (value) {
                runCatching { TransferNotifications.start(getApplication(), transferUpload, transferTotal) }
            } else {
                TransferNotifications.stop(getApplication())
            }
            scheduleFileMessageExpiry()
        }

    var transferred: Long
        get() = transferBytes
        /**
         * Notification updates are sent only while a transfer is active, so late progress
         * callbacks after the end do not bring it back.
         */
        internal set(value) {
            transferBytes = value
            if (transferActive) {
                TransferNotifications.update(getApplication(), transferUpload, value, transferTotal)
            }
        }

    /**
     * Direction, total and name are set before transferring, because its setter passes
     * transferUpload and transferTotal to the notification; transferred is reset first so the old
     * count is not shown.
     */
    private fun beginTransfer(up: Boolean, total: Long, name: String = "") {
        transferUpload = up
        transferTotal = total
        transferName = name
        transferred = 0L
        transferStarted = SystemClock.elapsedRealtime()
        transferring = true
        fileMessage = ""
    }

    // Dopo fine trasferimento, il messaggio di copia verificata resta ~10 secondi,
    // poi sfuma in circa 0,3 secondi.
    private fun scheduleFileMessageExpiry() {
        // Each call cancels the previous countdown and shows the message again. Only messages
        // about verified copies expire; others stay until replaced, and nothing expires while a
        // transfer runs.
        fileMessageExpiry?.cancel()
        fileMessageVisible = true
        val completed = fileMessage.contains("copia verificata") ||
            fileMessage.contains("copie verificate")
        if (transferring || !completed) return
        fileMessageExpiry = viewModelScope.launch {
            delay(10_000)
            fileMessageVisible = false
            delay(300)
            currentFileMessage = ""
        }
    }

    // Secondi residui stimati dalla velocità finora: appare dopo il primo
    // secondo e mezzo e sparisce quando i byte trasferiti raggiungono il totale.
    val transferRemainingSeconds: Long?
        get() {
            // Example: after 3,000 ms with 1,000,000 of 4,000,000 bytes done, the estimate is
            // 3,000,000 × 3,000 / 1,000,000 / 1,000 = 9 s; the floor is 1 s.
            val elapsed = SystemClock.elapsedRealtime() - transferStarted
            val done = transferred
            if (elapsed < 1500 || done <= 0L || transferTotal <= done) return null
            val remaining = (transferTotal - done).toDouble() * elapsed / done / 1000.0
            return remaining.toLong().coerceAtLeast(1L)
        }

    var listing by mutableStateOf(false)
        private set
    var listError by mutableStateOf("")
        private set
    var folderLabel by mutableStateOf("")
        private set
    var virtualRoot by mutableStateOf(true)
        private set
    var folder by mutableStateOf("")
        private set
    var entries by mutableStateOf<List<PcFile>>(emptyList())
        private set
    /**
     * A negative value means the listing of folder is complete; disconnect and refresh set -1.
     */
    var nextOffset by mutableStateOf(0)
        private set

    /**
     * Plain field, not Compose state; changing it does not recompose.
     */
    var receiveSelection: List<PcFile> = emptyList()

    var selectedDownload by mutableStateOf<PcFile?>(null)

    var backup by mutableStateOf(BackupMonitor.state.value)
        internal set
    var backupStarting by mutableStateOf(false)
        private set

    fun connect(raw: String) {
        // A new pairing first cancels the previous job and closes its client.
        disconnect()
        job = viewModelScope.launch {
            var owned: PairingClient? = null
            busy = true
            try {
                val invite = PairingInvite.parse(raw, System.currentTimeMillis())
                host = invite.host
                activeInvite = invite
                val connection = PairingClient(invite)
                owned = connection
                client = connection
                message = "Verifica dell’identità del PC…"
                // The pairing request returns a poll id and the code shown on this screen for
                // comparison with the one on the computer.
                val response = withContext(Dispatchers.IO) { PairRequest(connection)() }
                val poll = response.getString("poll")
                val code = response.getString("code")
                this@ConnectionViewModel.code = code
                message = "Controlla il codice sul PC e autorizza il dispositivo."
                // Polls every 1.5 s for at most 60 s, so roughly 40 tries; a status other than
                // approved or denied keeps waiting.
                val deadline = System.currentTimeMillis() + 60_000
                var session: String? = null
                // Poll until the PC approves or denies the pairing, or the deadline passes.
                while (System.currentTimeMillis() < deadline && session == null) {
                    delay(1_500)
                    val result = withContext(Dispatchers.IO) { connection.poll(poll) }
                    when (result.getString("status")) {
                        "approved" -> session = result.getString("session")
                        "denied" -> throw IllegalStateException("Il PC ha rifiutato l’abbinamento.")
                    }
                }
                if (session == null) throw IllegalStateException("Tempo scaduto. Genera un nuovo QR sul PC.")
                val credential = session
                // The session is tested with a status request before being used or remembered.
                withContext(Dispatchers.IO) { StatusRequest(connection, credential)() }
                if (rememberDevice) remember(connection, credential, invite)
                // When the device is remembered, the credential that remember stored replaces the
                // pairing session; if it was not stored, the session is used.
                sessionToken = if (rememberDevice) saved.optString("credential", credential) else credential
                this@ConnectionViewModel.code = ""
                connected = true
                busy = false
                refresh()
                message = "PC collegato. Canale HTTPS verificato."
                // sessionToken was assigned a non-null string just above, so the assertion holds
                // here.
                recoverBackup(connection, sessionToken!!, invite)
                monitorConnection(connection)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                cancelTransfer()
                listJob?.cancel()
                sessionToken = null
                connected = false
                code = ""
                busy = false
                message =
                    when (error) {
                        // A refused invite, or a refusal or timeout of the pairing, shows its own text.
                        is IllegalArgumentException, is IllegalStateException -> error.message ?: "QR non valido"
                        else -> "Connessione interrotta o non autorizzata. Controlla rete, autorizzazione e QR sul PC."
                    }
                if (recoverableConnectionFailure(error)) scheduleAutoReconnect()
            } finally {
                // As in reconnect, the client is closed only when the job ends, and cleared only
                // if no newer client replaced it.
                owned?.close()
                if (client === owned) client = null
            }
        }
    }

    fun disconnect() {
        // closePhoto runs first, while client and sessionToken still hold values, so the computer
        // is told the photo session ended.
        closePhoto(); thumbnailLoader.clearMemory(); openedVideo = null; cancelMediaPreview(); openedOriginal = null
        thumbnailQueue.clear(); thumbnailJobs.values.toList().forEach { it.cancel() }; thumbnailJobs.clear()
        incomingPhoneOffer = null
        phoneAccessPrompt = null; autoReconnectJob?.cancel(); autoReconnectJob = null; activeInvite = null
        // job may be the very coroutine calling this, such as connect after a failed status check;
        // cancelling it ends its monitor loop and its finally closes the client.
        cancelTransfer(); listJob?.cancel(); sessionToken = null; entries = emptyList(); folder = ""; nextOffset = -1; job?.cancel(); job = null; client?.close(); client = null
        connected = false; busy = false; code = ""; host = ""; message = "Nessun PC collegato"
    }

    fun refresh(path: String = folder, more: Boolean = false) {
        val currentClient = client ?: return
        // A new listing cancels the previous one, so pages of two folders do not mix.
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
                // Paging starts at offset 0 even with more=true; earlier entries are then kept and
                // distinctBy drops repeats by path, keeping the first.
                var offset = 0
                while (true) {
                    val reply = withContext(Dispatchers.IO) { listFolderPage(currentClient, token, path, IntRef().also { it.element = offset }) }
                    val array = reply.getJSONArray("entries")
                    val chunk = (0 until array.length()).map { i ->
                        array.getJSONObject(i).let { PcFile(it.getString("name"), it.getString("path"), it.getBoolean("directory"), it.getLong("size"), it.optLong("modified"), it.optString("version")) }
                    }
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
                        // Stored thumbnails are pruned only after a complete listing of a real
                        // folder that is still the one shown.
                        if (!virtualRoot && folder == path) {
                            withContext(Dispatchers.IO) { pruneThumbnailFolder(path) }
                        }
                        break
                    }
                }
            } catch (t: CancellationException) {
                throw t
            } catch (e: Exception) {
                closePhoto()
                // On 401 or 403 the remembered credential is tried as the new session; the error
                // text still shows, and the user's retry uses the recovered token.
                if (e is ServerResponseException && e.code in listOf(401, 403)) {
                    withContext(Dispatchers.IO) { recoverUnauthorizedWithAutomaticReconnect() }
                }
                listError = "Accesso alle cartelle non disponibile. Sul PC apri Dispositivi → il tuo dispositivo → Aggiungi cartella condivisa, poi premi Riprova."
            } finally {
                listing = false
            }
        }
    }

    // A rejected listing checks the remembered credential with the PC and, once the PC accepts it,
    // uses it as the session token, so the listing can be retried.
    private suspend fun recoverUnauthorizedWithAutomaticReconnect() {
        val connection = client ?: return
        val credential = saved.optString("credential").takeIf { rememberDevice && it.isNotBlank() } ?: return
        runCatching { StatusRequest(connection, credential)() }.onSuccess { sessionToken = credential }
    }

    fun setPhotoGridPersistence(enabled: Boolean) {
        // Queued tasks carry the persist flag chosen when they were queued, so changing the mode
        // drops them all along with the running jobs.
        if (photoGridPersistence == enabled) return
        photoGridPersistence = enabled
        thumbnailTasks.clear(); thumbnailQueue.clear(); thumbnailJobs.values.toList().forEach { it.cancel() }; thumbnailJobs.clear()
    }

    // True while a visible thumbnail is not cached yet but is still loading or queued.
    private fun visibleThumbnailsPending(): Boolean = visibleThumbnailKeys.any {
        thumbnailLoader.getMemory(it) == null && (thumbnailJobs.containsKey(it) || thumbnailQueue.contains(it))
    }

    /**
     * Namespaces thumbnail keys by computer fingerprint and folder label; pumpThumbnails drops
     * tasks whose identity belongs to another computer.
     */
    internal fun thumbnailIdentity(): String = "${activeInvite?.fingerprint.orEmpty()}|$folderLabel"

    fun prioritizeThumbnails(files: List<PcFile>, grid: Boolean) {
        if (activeInvite == null) return
        // Grid cells use 256-pixel thumbnails and list rows 64, and these sizes are part of each
        // key.
        val size = if (grid) 256 else 64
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
        // In persistent mode a thumbnail already on disk is enough; otherwise only one in memory
        // counts. A key already running or queued is also skipped.
        if (photoGridPersistence && (
                persistedThumbnailKeys.contains(key) ||
                    thumbnailLoader.hasThumbnailFile(thumbnailIdentity(), file, size)
                )) return
        if (!photoGridPersistence && thumbnailLoader.getMemory(key) != null) return
        if (thumbnailJobs.containsKey(key)) return
        if (thumbnailQueue.contains(key)) return
        // The task captures the client and token of this moment, so a later reconnect does not
        // change queued requests.
        thumbnailQueue.offer(
            key,
            ThumbnailTask(file, size, currentClient, token, thumbnailIdentity(), photoGridPersistence)
        )
        pumpThumbnails()
    }

    // Runs at most four thumbnail loads at a time; each finished load pulls the next one.
    internal fun pumpThumbnails() {
        // MediaWorkPolicy can hold back all thumbnail work, for instance while a viewer has focus;
        // localPhotoFocus and the job ends call this again.
        if (!mediaPolicy.canStart(MediaWorkPolicy.Kind.THUMBNAIL)) return
        while (thumbnailJobs.size < 4) {
            val (key, task) = thumbnailQueue.poll() ?: return
            thumbnailTasks[key] = task
            // Started lazily so the job is in thumbnailJobs before its body runs; a body that
            // returns at once could otherwise remove its key before it was added.
            val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
                try {
                    val invite = activeInvite
                    // A task queued for another computer ends without loading.
                    if (invite == null || !task.identity.startsWith("${invite.fingerprint}|")) return@launch
                    withContext(Dispatchers.IO) {
                        // A non-null result marks the key as stored and bumps thumbnailRevision so
                        // the screen redraws.
                        thumbnailLoader.load(
                            task.identity,
                            task.file,
                            task.edge,
                            // A thumbnail that fails to load ends as no thumbnail; a cancelled one propagates.
                            { try { thumbnailImage(task.connection, task.token, task.file, false, task.edge) } catch (_: IOException) { null } },
                            persist = task.persist,
                        )?.also { persistedThumbnailKeys += key }
                    }?.let { thumbnailRevision++ }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } finally {
                    // Removing the key and pumping again lets each finished job pull the next
                    // queued task.
                    thumbnailTasks.remove(key)
                    thumbnailJobs.remove(key)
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
        // Directories and unsupported names are dropped, and files are deduplicated by path before
        // counting.
        val unique = files.filter { !it.directory && RemoteThumbnailLoader.supported(it.name) }
            .distinctBy { it.path }
        // Local grids use the fixed identity "phone-local" and need neither client nor token.
        val currentClient = if (local) null else client ?: error("PC non connesso")
        val token = if (local) "" else sessionToken ?: error("PC non connesso")
        val identity = if (local) "phone-local" else thumbnailIdentity()
        // Shared counters for the workers: the next photo index, the number completed and the
        // number failed.
        val index = IntRef()
        val completed = IntRef()
        val failed = IntRef()
        onProgress(0, unique.size, 0)
        var cancellation: Throwable? = null
        // Any throwable, cancellation included, is held so the result can be saved before it is
        // rethrown.
        try {
            coroutineScope {
                runPhotoWorkers(
                    scope = this,
                    photos = unique,
                    next = index,
                    model = this@ConnectionViewModel,
                    identity = identity,
                    failures = failed,
                    completed = completed,
                    onProgress = onProgress,
                    local = local,
                    connection = currentClient,
                    token = token
                )
            }
        } catch (t: Throwable) {
            cancellation = t
        }
        // The outcome is recorded even when the batch failed or was cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            savePreparedGrid(this@ConnectionViewModel, identity, unique, completed, failed)
        }
        cancellation?.let { throw it }
        // The revision is bumped only after a run without failure.
        thumbnailRevision++
    }

    internal fun preparedThumbnailInMemory(file: PcFile): Bitmap? =
        thumbnailLoader.getMemory(thumbnailLoader.key(thumbnailIdentity(), file, 256))

    /**
     * Uses a loader call that never fetches from the network, so only memory or disk can answer. A
     * hit records the key as stored; a miss removes it and returns null.
     */
    internal suspend fun preparedThumbnail(file: PcFile): Bitmap? {
        val identity = thumbnailIdentity()
        val key = thumbnailLoader.key(identity, file, 256)
        return withContext(Dispatchers.IO) {
            thumbnailLoader.load(identity, file, 256, { null }, persist = false)
        }?.also { persistedThumbnailKeys += key }
            ?: persistedThumbnailKeys.remove(key).let { null }
    }

    fun requestThumbnails(files: List<PcFile>, grid: Boolean = false) {
        files.distinctBy { it.path }.forEach { requestThumbnail(it, grid) }
    }

    /**
     * Memory lookup only; no network request is made here.
     */
    fun thumbnail(file: PcFile, grid: Boolean = false): Bitmap? =
        if (activeInvite == null) null else thumbnailLoader.getMemory(
            thumbnailLoader.key(
                thumbnailIdentity(), file, if (grid) 256 else 64
            )
        )

    fun openRemoteImage(file: PcFile) = openRemoteMedia(file)

    internal var openedPhoto by mutableStateOf<ProgressivePhotoSession?>(null)
        private set

    fun openRemoteMedia(file: PcFile) {
        val connection = client ?: return; val token = sessionToken ?: return
        val invite = activeInvite ?: return
        // Refused while a preview, transfer or backup is active.
        if (previewLoading || transferring || backup.running || backupStarting) return
        // Supported images open progressively; other non-video files are downloaded whole; videos
        // are streamed.
        if (RemoteThumbnailLoader.supported(file.name)) { openProgressivePhoto(file, connection, token, invite); return }
        if (!isVideo(file.name)) {
            // The generation taken here lets a later open or cancel make this result stale.
            mediaGeneration += 1
            val generation = mediaGeneration
            previewLoading = true; previewBytes = 0L; previewTotal = file.size
            openedOriginal = null
            previewJob = viewModelScope.launch {
                try {
                    val original = downloadOriginal(file, connection, token, invite) { previewBytes = it }
                    if (generation != mediaGeneration) return@launch
                    // An image is shown in the viewer; any other file is handed to an outside app,
                    // which may throw ActivityNotFoundException.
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
        if (openedVideo != null) return
        val source = connection.videoSource(token, file.path)
        // Uses the same hashed cache path as downloadOriginal, and reuses the file only when it
        // exists with the expected size.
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
                    videoDownloading = false
                }
            },
            cancel = { connection.cancelTransfer() }
        )
        return
    }

    fun closePhoto() {
        // Without an open session the foreground follows the local viewer at once; with one and no
        // connection it is restored too. With a connection it is not reset here.
        val value = openedPhoto
        value?.let { mediaPolicy.focus(it.id, false) }
        if (value == null) photoForeground = localPhotoActive
        val connection = client; val token = sessionToken
        if (value != null && (connection == null || token == null)) photoForeground = localPhotoActive
        if (value != null && connection != null && token != null) viewModelScope.launch(Dispatchers.IO) {
            ClosePhotoSession(connection, token, value, this@ConnectionViewModel)()
        }
        // The session is cleared before the jobs are cancelled, so the access loop, which runs
        // while openedPhoto is this session, stops.
        openedPhoto = null; photoAccessJob?.cancel(); photoAccessJob = null; photoJob?.cancel(); photoJob = null
        // An original still downloading is stopped on the computer link as well.
        if (value?.downloading == true) client?.cancelTransfer()
        value?.directory?.let { directory -> viewModelScope.launch(Dispatchers.IO) { DeleteDirectory(directory)() } }
    }

    var openedVideo by mutableStateOf<VideoPlaybackRequest?>(null)
        private set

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
                // Names that are blank, dot entries or contain path separators are rejected, so
                // the target stays inside its cache folder.
                require(file.name.isNotBlank() && file.name !in listOf(".", "..") && '/' !in file.name && '\\' !in file.name)
                // The folder name hashes the fingerprint, path, size and modified time, so a
                // changed file gets a new folder instead of a stale copy.
                val cache = File(
                    context.cacheDir,
                    "remote-media/${
                        RemoteThumbnailLoader.hash(
                            "${invite.fingerprint}|${file.path}|${file.size}|${file.modified}"
                        )
                    }",
                ).also { check(it.isDirectory || it.mkdirs()) }
                val target = File(cache, file.name)
                // A cached file of the expected size is reused without downloading.
                if (!target.isFile || target.length() != file.size) {
                    ensurePhoneSpace(context, context.cacheDir.absolutePath, file.size)
                    // The temporary file sits in the same folder, so renameTo does not cross
                    // folders.
                    val temp = File.createTempFile(".download-", ".part", cache)
                    pending = temp
                    // Both callbacks check the coroutine, so a cancelled viewer stops the download
                    // by throwing from inside it.
                    connection.download(
                        token,
                        file.path,
                        temp,
                        onRetry = { coroutineContext.ensureActive() },
                        progress = { done ->
                            coroutineContext.ensureActive()
                            onProgress(done)
                        },
                    )
                    coroutineContext.ensureActive()
                    check(temp.length() == file.size)
                    check(temp.renameTo(target))
                    // Cleared after the rename so the finally block does not delete the finished
                    // file.
                    pending = null
                }
                // Touching the target marks it newest for the eviction below.
                target.setLastModified(System.currentTimeMillis())
                // Keep the cached originals under 200 MiB, dropping the oldest first.
                File(context.cacheDir, "remote-media").walkTopDown()
                    .filter { it.isFile && it != target }
                    .sortedByDescending { it.lastModified() }
                    .toList()
                    .fold(0L) { kept, item ->
                        val next = kept + item.length()
                        // Example, newest first: 150 MiB, 40 MiB, 30 MiB give running totals 150,
                        // 190 and 220 MiB, so the third is deleted. The total keeps counting
                        // deleted files, so every older file after the first overflow goes too;
                        // the target is not counted.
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
        // A previous photo is closed first, which releases its focus, jobs and folder.
        closePhoto()
        // The grid thumbnail is preferred, then the list one, so something shows before the
        // preview arrives.
        val immediate = thumbnail(file, true) ?: thumbnail(file, false)
        val session = ProgressivePhotoSession(file, immediate)
        openedPhoto = session
        photoForeground = true
        mediaPolicy.focus(session.id, true)
        // Stop background network work so the photo gets the bandwidth; pending thumbnails go back in the queue.
        thumbnailJobs.entries.toList().forEach { (key, job) ->
            thumbnailTasks[key]?.also { thumbnailQueue.offer(key, it) }
            job.cancel()
        }
        bulkNetworkJobs.toList().forEach(Job::cancel)
        // Recheck the original every two seconds; close the photo if it changed or access was lost.
        photoAccessJob = viewModelScope.launch {
            var accessScope: String? = null
            // Runs while this session is open; closePhoto or a newer photo ends it.
            while (openedPhoto === session) {
                delay(2_000L)
                try {
                    val metadata = withContext(Dispatchers.IO) {
                        FetchPhotoMetadata(connection, token, file, session, this@ConnectionViewModel)()
                    }
                    // A changed size or modified time counts as a different file and closes the
                    // viewer.
                    check(metadata.getLong("size") == file.size && metadata.getLong("modified") == file.modified)
                    // The access scope of the first check is kept; a different scope later fails
                    // the check.
                    metadata.getString("scope").also { scope ->
                        check(accessScope == null || accessScope == scope)
                        accessScope = scope
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (openedPhoto !== session) return@launch
                    // Released first, so closePhoto does not cancel this job before the message.
                    photoAccessJob = null
                    closePhoto()
                    withContext(Dispatchers.IO) { resetPhotoAfterFailure(this@ConnectionViewModel) }
                    fileMessage = "Foto non più disponibile. Controlla connessione e autorizzazioni."
                    return@launch
                }
            }
        }
        photoJob = viewModelScope.launch {
            loadProgressivePhoto(connection, token, file, session, this@ConnectionViewModel)
        }
    }

    fun openLocalVideo(uri: Uri, name: String) {
        openedVideo = VideoPlaybackRequest(name, uri)
    }

    fun closeVideo() {
        openedVideo = null
        cancelMediaPreview()
    }

    fun cancelMediaPreview() {
        // Bumping the generation makes a preview still running drop its result, even if cancel
        // arrives late.
        mediaGeneration++
        previewJob?.cancel()
        previewJob = null
        // The computer transfer is cancelled only while a preview is loading, so other transfers
        // are not touched.
        if (previewLoading) client?.cancelTransfer()
        previewLoading = false
    }

    fun closeRemoteImage() {
        openedOriginal = null
    }

    fun resumeBackupMonitoring() {
        runCatching { BackupMonitor.resume(getApplication()) }
    }

    private suspend fun recoverBackup(
        client: PairingClient,
        token: String,
        invite: PairingInvite,
    ) {
        // Failures are ignored; a backup is attached only when the computer reports one running.
        runCatching {
            val status = withContext(Dispatchers.IO) { recoverBackupStatus(client, token) }
            if (status.optString("status") == "running") {
                BackupMonitor.attach(getApplication(), invite, token, status)
            }
        }
    }

    fun cancelBackup() {
        BackupMonitor.requestCancel(getApplication())
    }

    fun backupPc(paths: List<String>, destination: String) {
        val activeClient = client ?: return
        val token = sessionToken ?: return
        val invite = activeInvite ?: return
        // Refused while another transfer, original photo download, video download or backup is
        // active, or with no paths.
        if (transferring || openedPhoto?.downloading == true || videoDownloading || backup.running || backupStarting || paths.isEmpty()) return
        viewModelScope.launch {
            backupStarting = true
            try {
                val id = withContext(Dispatchers.IO) { StartBackup(activeClient, token, paths, destination)() }
                val status = JSONObject()
                    .put("id", id)
                    .put("status", "running")
                    .put("phase", "analysis")
                    .put("message", "Preparazione backup sul PC…")
                BackupMonitor.attach(getApplication(), invite, token, status)
                fileMessage = "Backup avviato sul PC. Puoi chiudere questa schermata e ritrovarlo nella Home."
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // A failed start may still have started the backup, so the computer is asked and
                // the message follows backup.running.
                recoverBackup(activeClient, token, invite)
                fileMessage = if (backup.running) {
                    "Backup sul PC ritrovato."
                } else {
                    "Avvio o monitoraggio non confermato. Riconnetti al PC per verificare lo stato."
                }
            } finally {
                backupStarting = false
            }
        }
    }

    fun cancelTransfer() {
        transferJob?.cancel()
        transferJob = null
        client?.cancelTransfer()
    }

    fun send(context: Context, uris: List<Uri>, destination: String = folder) {
        val activeClient = client ?: return
        val token = sessionToken ?: return
        if (transferring || openedPhoto?.downloading == true || videoDownloading || backup.running || backupStarting || uris.isEmpty()) return
        transferJob = viewModelScope.launch {
            // The total is unknown here; sendFiles fills in progress on IO.
            beginTransfer(true, 0L)
            var sent = 0
            var skipped = 0
            try {
                val sentFiles = IntRef()
                val skippedFiles = IntRef()
                withContext(Dispatchers.IO) {
                    sendFiles(
                        destination,
                        activeClient,
                        token,
                        uris,
                        context,
                        this@ConnectionViewModel,
                        skippedFiles,
                        sentFiles,
                    )
                }
                sent = sentFiles.element
                skipped = skippedFiles.element
                // Example: 0 sent and 3 skipped show "already present"; 2 sent and 3 skipped show
                // both counts.
                fileMessage = if (sent == 0 && skipped > 0) {
                    "I file sono già presenti nella cartella"
                } else {
                    "Inviati $sent file · $skipped già presenti"
                }
                // The folder is reloaded with the full list from the computer and marked complete.
                refreshAfterTransfer(activeClient, token, destination)
            } catch (cancelled: CancellationException) {
                fileMessage = "Trasferimento annullato"
                throw cancelled
            } catch (_: Exception) {
                fileMessage = "Invio non completato. Controlla spazio disponibile, connessione e cartella condivisa."
            } finally {
                transferring = false
            }
        }
    }

    /**
     * Plain field, set by the video download lambda; it gates other transfers.
     */
    var videoDownloading = false
        private set

    /**
     * Plain fields, not Compose state; the UI follows connected and message instead.
     */
    var client: PairingClient? = null
        private set
    var sessionToken: String? = null
        private set

    private suspend fun refreshAfterTransfer(client: PairingClient, token: String, destination: String) {
        entries = withContext(Dispatchers.IO) { client.allFiles(token, destination) }
        folder = destination
        nextOffset = -1
    }

    fun download(context: Context, uri: Uri, file: PcFile) {
        val client = this.client ?: return
        val token = sessionToken ?: return
        if (transferring) return
        // Refused while a photo original, video download or backup is running.
        if (openedPhoto?.downloading == true || videoDownloading ||
            backup.running || backupStarting
        ) return
        transferJob = viewModelScope.launch {
            beginTransfer(false, file.size, file.name)
            // completed also protects a document that was already present, so the finally does not
            // delete it.
            var completed = false
            var skippedExisting = false
            var verifiedPart: File? = null
            try {
                withContext(Dispatchers.IO) {
                    verifiedPart = downloadToDevice(
                        context,
                        uri,
                        file,
                        onVerifyingStart = { fileMessage = "Verifica copia salvata in corso" },
                        onProgress = { copied, total ->
                            transferTotal = total
                            transferred = copied
                        },
                        downloadToPart = { part ->
                            client.download(token, file.path, part, progress = { transferred = it })
                            fileMessage = "Verifica copia completata. Salvataggio in corso"
                        },
                        isAlreadyPresent = { exists -> exists(file.name) },
                        onAlreadyPresent = { completed = true; skippedExisting = true },
                    )
                }
                if (skippedExisting) {
                    fileMessage = "I file sono già presenti nella cartella"
                    return@launch
                }
                completed = true
                fileMessage = "Salvato sul dispositivo: ${file.name} • copia verificata"
                receivedPhoneFiles = receivedPhoneFiles + ReceivedPhoneFile(file.name, uri)
                TransferNotifications.completed(getApplication(), false, file.name)
            } catch (error: CancellationException) {
                fileMessage = "Download annullato"
                throw error
            } catch (_: Exception) {
                fileMessage = "Download non completato. Controlla connessione e spazio disponibile."
            } finally {
                // The verified part file is removed after a successful copy; failures delete it
                // inside downloadToDevice.
                verifiedPart?.delete()
                // Drop the target document when the copy was not confirmed
                if (!completed) runCatching {
                DocumentsContract.deleteDocument(context.contentResolver, uri)
                }
                transferring = false
            }
        }
    }

    // The PC file goes into a part file (size and SHA-256 checked by the client), is copied into the
    // chosen document and the copy is read back against the part. A document already holding the
    // file's name and size is left as it is.
    private suspend fun downloadToDevice(
        context: Context,
        uri: Uri,
        file: PcFile,
        onVerifyingStart: () -> Unit,
        onProgress: (Long, Long) -> Unit,
        downloadToPart: (File) -> Unit,
        isAlreadyPresent: ((String) -> Boolean) -> Boolean,
        onAlreadyPresent: () -> Unit,
    ): File? {
        val document = DocumentFile.fromSingleUri(context, uri)
        // The caller's check gets a predicate comparing the document's name and length; a match
        // returns null and reports the file as present.
        if (isAlreadyPresent { name -> document?.name == name && document.length() == file.size }) return null.also { onAlreadyPresent() }
        // The part file lives in the cache, so the file size is reserved there as temporary space
        // too.
        ensurePhoneSpace(context, uri.toString(), file.size, file.size)
        val part = File.createTempFile(".download-", ".part", context.cacheDir)
        try {
            downloadToPart(part)
            val ctx = currentCoroutineContext()
            var copied = 0L
            // Mode "wt" truncates the document, so an older longer file leaves no tail.
            part.inputStream().use { input ->
                context.contentResolver.openOutputStream(uri, "wt")!!.use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        ctx.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        onProgress(copied, file.size)
                    }
                }
            }
            onVerifyingStart()
            // The document is read back and its SHA-256 compared with the part file; a mismatch
            // throws and the part is deleted below.
            check(context.contentResolver.openInputStream(uri)!!.use(::sha256) == part.inputStream().use(::sha256))
            // The part is returned so the caller deletes it after recording success.
            return part
        } catch (failure: Throwable) {
            part.delete()
            throw failure
        }
    }

    fun receive(context: Context, tree: Uri, files: List<PcFile>) {
        receivePcFolder(context, tree.toString(), files)
    }

    fun receiveIntoFolder(context: Context, path: String, files: List<PcFile>) {
        // Plain folder paths need broad file access; without it only a message is shown.
        if (!canBrowsePhone(context)) {
            fileMessage = "Consenti lettura e scrittura dei file nelle impostazioni Android."
            return
        }
        receivePcFolder(context, path, files)
    }

    fun rejectIncomingOffer(id: String) {
        val client = this.client ?: return
        val token = sessionToken ?: return
        // Only the offer on screen can be rejected.
        if (incomingPhoneOffer?.id != id) return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { rejectPhoneOffer(client, token, id) }
                // Cleared only if the same offer is still shown, since the sync loop may have
                // replaced it.
                if (incomingPhoneOffer?.id == id) incomingPhoneOffer = null
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                fileMessage = "Richiesta non aggiornata. Controlla la connessione e riprova."
            }
        }
    }

    fun acceptIncomingOffer(id: String, destination: String) {
        val offer = incomingPhoneOffer?.takeIf { it.id == id } ?: return
        if (destination.isBlank()) return
        val pinnedPcFingerprint = activeInvite?.fingerprint.orEmpty()
        // Accepting by hand builds a one-off grant with the "legacy" id, pinned to the current
        // computer, and receives it unscoped.
        receiveGrantedOffer(offer, PhoneFolderGrant("legacy", pinnedPcFingerprint, offer.pc, destination, destination), scoped = false)
    }

    var copyDiffPrompt by mutableStateOf<PhoneDiffPrompt?>(null)

    private val storageSpacePromptState = mutableStateOf<PhoneSpacePrompt?>(null)
    var storageSpacePrompt: PhoneSpacePrompt?
        get() = storageSpacePromptState.value
        internal set(value) { storageSpacePromptState.value = value }

    internal suspend fun confirmAllPresent(missing: Int, sameSize: Boolean = true): Boolean {
        val prompt = PhoneDiffPrompt(missing, sameSize)
        // The prompt is set on the main thread and the caller waits for its answer, so IO work can
        // ask the user.
        withContext(Dispatchers.Main) { copyDiffPrompt = prompt }
        // NonCancellable lets the prompt be removed even when the waiting coroutine was cancelled,
        // and only if it is still the prompt shown.
        return try { prompt.answer.await() } finally { withContext(NonCancellable + Dispatchers.Main) {
            if (copyDiffPrompt === prompt) copyDiffPrompt = null
        } }
    }

    private suspend fun collectPcIncoming(client: PairingClient, token: String, top: List<PcFile>): List<PcIncoming> {
        val output = mutableListOf<PcIncoming>()
        // Depth first: each folder is added before its children. Example: a folder A holding b.txt
        // yields "A", then "A/b.txt".
        suspend fun walk(entry: PcFile, prefix: String, depth: Int) {
            currentCoroutineContext().ensureActive()
            // Limits the nesting depth and the number of collected entries
            check(depth <= 64 && output.size < 2_000)
            val relative = prefix + entry.name
            // Called on the relative path before the entry is added; its result is not used here.
            phonePathParts(relative)
            output.add(PcIncoming(entry, relative))
            if (entry.directory) client.allFiles(token, entry.path).forEach { child -> walk(child, "$relative/", depth + 1) }
        }
        top.forEach { walk(it, "", 0) }
        return output
    }

    private fun receivePcFolder(context: Context, destination: String, roots: List<PcFile>) {
        val client = client ?: return
        val token = sessionToken ?: return
        if (transferring || openedPhoto?.downloading == true || videoDownloading || backup.running || backupStarting || roots.isEmpty()) return
        transferJob = viewModelScope.launch {
            beginTransfer(false, 0L)
            // saved here counts files and hides the settings property of the same name inside this
            // coroutine.
            var saved = 0
            var skipped = 0
            try {
                withContext(Dispatchers.IO) {
                    copyReceivedFiles(context, destination, client, token, roots, { saved = it }, { skipped = it })
                }
                fileMessage = if (saved == 0 && skipped > 0) "I file sono già presenti nella cartella" else "Ricevuti $saved file · $skipped già presenti"
            } catch (e: CancellationException) {
                fileMessage = "Ricezione annullata"
                throw e
            } catch (_: Exception) { fileMessage = "Ricezione interrotta. Controlla spazio, permessi e connessione." } finally { transferring = false }
        }
    }

    // Walks the selected PC entries, skips files already present with the same PC sample, asks once
    // before replacing same-named files, then downloads each file (size and SHA-256 checked by the
    // client) and saves it in the phone folder, folders first as the walk lists them.
    private suspend fun copyReceivedFiles(
        context: Context,
        destination: String,
        client: PairingClient,
        token: String,
        roots: List<PcFile>,
        onSaved: (Int) -> Unit,
        onSkipped: (Int) -> Unit,
    ) {
        val ctx = currentCoroutineContext()
        // The destination is wrapped in a writable grant with empty id, fingerprint and label for
        // local saving.
        val files = GrantedPhoneFiles(context, PhoneFolderGrant("", "", "", destination, destination), true)
        val incoming = collectPcIncoming(client, token, roots)
        val regular = incoming.filterNot { it.file.directory }
        // Only a local file with the same path and size is compared; without PC samples nothing is a duplicate.
        val candidates = regular.filter { files.duplicate(it.relative, it.file.size) }
        // A failed fingerprint request gives an empty map, so no file counts as a duplicate.
        val remote = runCatching { client.fingerprints(token, candidates.map { it.file }) }.getOrDefault(emptyMap())
        val duplicates = candidates.filter { entry ->
            val hint = remote[entry.file.path] ?: return@filter false
            files.sample(entry.relative, entry.file.size) { ctx.ensureActive() } == hint
        }
        // All files being duplicates asks once; a yes replaces them all, a no skips them all.
        val overwriteAll = regular.isNotEmpty() && duplicates.size == regular.size && confirmAllPresent(regular.size)
        val skipped = if (overwriteAll) emptyList() else duplicates
        // Same-named files that are not duplicates are conflicts; declining their replacement
        // cancels the whole receive.
        val conflicts = regular.filter { it !in duplicates && files.existingFile(it.relative) }
        if (conflicts.isNotEmpty() && !confirmAllPresent(conflicts.size, false)) throw CancellationException("Sostituzione annullata")
        onSkipped(skipped.size)
        // Example: files of 10, 20 and 30 MB with the 20 MB one skipped give a total of 40 MB.
        transferTotal = regular.filter { it !in skipped }.sumOf { it.file.size }
        var done = 0L
        var saved = 0
        for (entry in incoming) {
            ctx.ensureActive()
            if (entry.file.directory) {
                files.mkdir(entry.relative)
                continue
            }
            if (entry in skipped) continue
            transferName = entry.file.name
            // Temporary space is reserved only for content destinations.
            ensurePhoneSpace(context, destination, entry.file.size, if (destination.startsWith("content:")) entry.file.size else 0L)
            val temporary = files.temporaryFile()
            try {
                // Progress adds the bytes of finished files to the current file's count.
                client.download(token, entry.file.path, temporary, progress = { ctx.ensureActive(); transferred = done + it })
                files.save(entry.relative, temporary, { ctx.ensureActive() }, overwriteAll || entry in conflicts)
            } finally {
                temporary.delete()
            }
            done += entry.file.size
            onSaved(++saved)
            TransferNotifications.completed(context, false, entry.file.name)
        }
    }

    // Verifica lo spazio libero a destinazione prima di un trasferimento; se non
    // basta, mostra storageSpacePrompt e attende la risposta dell'utente.
    internal suspend fun ensurePhoneSpace(
        context: Context,
        destination: String,
        size: Long,
        temporary: Long = 0L,
    ) {
        require(size >= 0)
        // Cache space is measured only when a temporary copy is needed; otherwise it cannot block.
        val cacheFree = if (temporary > 0L) {
            android.os.StatFs(context.cacheDir.absolutePath).availableBytes
        } else {
            Long.MAX_VALUE
        }
        // Destinazione sulla memoria principale (la stessa della cache temporanea)?
        val onPrimaryStorage = runCatching {
            if (destination.startsWith("content:")) {
                val uri = Uri.parse(destination)
                val id: String? = runCatching { DocumentsContract.getTreeDocumentId(uri) }
                    .getOrElse { DocumentsContract.getDocumentId(uri) }
                id!!.startsWith("primary:")
            } else {
                val root = java.io.File(
                    if (destination.startsWith("file:")) {
                        Uri.parse(destination).path!!
                    } else {
                        destination
                    },
                ).canonicalPath
                val rootPath = java.io.File(phoneRoot()).canonicalPath
                val appStorage = context.cacheDir.parentFile!!.canonicalPath
                root == rootPath || root.startsWith("$rootPath/") ||
                    root == appStorage || root.startsWith("$appStorage/")
            }
        }.getOrDefault(false)
        val reserve = if (onPrimaryStorage) temporary else 0L
        // If the cache cannot hold the temporary copy, the decision is BLOCK and the prompt shows
        // the cache's free bytes.
        val available = if (cacheFree <= temporary) {
            cacheFree
        } else {
            // -1 when the destination's free space cannot be read.
            runCatching { phoneAvailableBytes(context, destination) }.getOrDefault(-1L)
        }
        val decision = if (cacheFree <= temporary) {
            StorageSpacePolicy.Decision.BLOCK
        } else {
            StorageSpacePolicy.decide(available, size, reserve)
        }
        // OK returns without a prompt; WARN allows forcing, BLOCK does not.
        if (decision == StorageSpacePolicy.Decision.OK) return
        val prompt = PhoneSpacePrompt(
            needed = size,
            available = available,
            temporary = temporary,
            canForce = decision == StorageSpacePolicy.Decision.WARN,
        )
        withContext(Dispatchers.Main) {
            storageSpacePrompt = prompt
        }
        try {
            // A no cancels the transfer.
            if (!prompt.answer.await()) throw CancellationException("Trasferimento annullato")
            // A yes to a prompt that cannot force fails here.
            check(prompt.canForce)
            // Example: 1,000 MB free, 900 MB needed and 200 MB reserved leave 100 MB, not above
            // the reserve, so the forced transfer still fails.
            val actualAvailable = phoneAvailableBytes(context, destination)
            check(
                actualAvailable - size > reserve &&
                    (temporary == 0L ||
                        android.os.StatFs(context.cacheDir.absolutePath).availableBytes >
                            temporary),
            ) { "Spazio insufficiente" }
        } finally {
            withContext(NonCancellable + Dispatchers.Main) {
                if (storageSpacePrompt === prompt) {
                    storageSpacePrompt = null
                }
            }
        }
    }

    fun refreshPhoneDestination() {
        phoneFolderGrants = phoneGrantStore.load()
    }

    fun dismissReceivedFiles() {
        receivedPhoneFiles = emptyList()
    }

    fun removePhoneFolderGrant(id: String) {
        // Aggiorna subito l'UI (rimozione ottimistica) e salva la nuova lista.
        // I lambda asincroni usano l'istantanea calcolata qui, non
        // phoneFolderGrants.
        val updated = phoneFolderGrants.filterNot { it.id == id }
        phoneGrantStore.save(updated)
        phoneFolderGrants = updated
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                phoneGrantStore.save(updated)
                publishPhoneFolderGrants(updated)
            }
        }
    }

    fun setPhoneFolderEnabled(id: String, enabled: Boolean) {
        // Aggiorna subito l'UI (interruttore reattivo) e poi salva su disco
        // fuori dal main thread.
        phoneFolderGrants = phoneFolderGrants.map {
            if (it.id == id) it.copy(enabled = enabled) else it
        }
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                phoneGrantStore.save(phoneFolderGrants)
            }
        }
    }

    fun declinePhoneFolder(requestId: String) {
        val activeClient = client ?: return
        val activeSessionToken = sessionToken ?: return

        viewModelScope.launch {
            // Failures are ignored; the prompt is cleared either way.
            runCatching {
                withContext(Dispatchers.IO) {
                    // The decision is reported without publishing a new grant.
                    activeClient.phoneAccessDecision(activeSessionToken, requestId)
                }
            }

            if (phoneAccessPrompt?.id == requestId) {
                phoneAccessPrompt = null
            }
        }
    }

    fun allowPhoneFolder(requestId: String, destination: String) {
        val request = phoneAccessPrompt?.takeIf { it.id == requestId } ?: return
        val activeClient = client ?: return
        val activeSessionToken = sessionToken ?: return
        val activeInvite = activeInvite ?: return
        val fingerprint = activeInvite.fingerprint
        // grantingPhoneFolder keeps a second tap from starting another grant.
        if (grantingPhoneFolder || destination.isBlank()) return

        viewModelScope.launch {
            grantingPhoneFolder = true
            fileMessage = ""
            try {
                val grants = withContext(Dispatchers.IO) {
                    // The grant is checked, built (reusing the id of the same folder and mode) and stored.
                    AllowPhoneFolderUpdated(this@ConnectionViewModel, request, destination, fingerprint)()
                }
                phoneFolderGrants = grants
                withContext(Dispatchers.IO) {
                    // The new grants are published before the decision is sent, so the computer
                    // sees the folder when it learns the answer.
                    activeClient.phoneSync(activeSessionToken, phoneGrantStore.published(grants, fingerprint))
                    activeClient.phoneAccessDecision(activeSessionToken, requestId)
                }

                if (phoneAccessPrompt?.id == requestId) {
                    phoneAccessPrompt = null
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                fileMessage =
                    "Cartella non autorizzata. Controlla i permessi Android e la connessione."
            } finally {
                grantingPhoneFolder = false
            }
        }
    }

    internal fun ensurePhoneFolder(folderId: String) {
        // Throws "Permesso revocato" unless an enabled grant with this id belongs to the current
        // computer.
        check(
            phoneFolderGrants.any {
                it.id == folderId && it.enabled && it.fingerprint == activeInvite?.fingerprint
            },
        ) { "Permesso revocato" }
    }

    // Permessi del telefono -------------------------------------------------------

    private fun receiveGrantedOffer(offer: PhoneOffer, grant: PhoneFolderGrant, scoped: Boolean = true) {
        val active = client ?: return
        val token = sessionToken ?: return
        // Refused while another transfer, photo original, video download or backup runs; the offer
        // then stays pending.
        if (transferring || openedPhoto?.downloading == true || videoDownloading || backup.running || backupStarting) return
        transferJob = viewModelScope.launch {
            beginTransfer(false, offer.total, offer.pc)
            // The offer leaves the screen at once; the sync loop skips its ticks during the
            // transfer.
            incomingPhoneOffer = null
            var result = "failed"
            val handoverStarted = Ref.BooleanRef()
            val received = mutableListOf<ReceivedPhoneFile>()
            try {
                withContext(Dispatchers.IO) {
                    // Samples, decision, downloads and saving; handoverStarted turns true once the offer is accepted.
                    ReceiveGrantedOfferCoroutine(this@ConnectionViewModel, scoped, grant, offer, active, token, handoverStarted, received, Ref.LongRef())(this)
                }
                result = "complete"
                // Example: no file saved although the offer has files shows "already present";
                // otherwise the saved count.
                fileMessage = if (received.isEmpty() && offer.files.any { !it.directory }) {
                    "I file sono già presenti nella cartella"
                } else {
                    "Ricevuti ${received.size} file · copie verificate"
                }
                if (offer.files.all { it.directory }) {
                    TransferNotifications.completed(getApplication(), upload = false, message = grant.label)
                }
            } catch (error: CancellationException) {
                result = "cancelled"
                fileMessage = "Ricezione annullata: ${received.size} file salvati"
                throw error
            } catch (error: Exception) {
                fileMessage = "Ricezione interrotta: ${received.size} file salvati. Verifica permessi di scrittura, spazio e connessione."
            } finally {
                transferring = false
                if (received.isNotEmpty()) {
                    receivedPhoneFiles = receivedPhoneFiles + received.toList()
                }
                // Once the handover started, the computer is told the result; before that the
                // offer is rejected.
                if (handoverStarted.element) {
                    viewModelScope.launch(Dispatchers.IO) {
                        FinishPhoneOfferCoroutine(active, token, offer, Ref.ObjectRef<String>().also { it.element = result })(this)
                    }
                } else {
                    viewModelScope.launch(Dispatchers.IO) {
                        runCatching { rejectPhoneOffer(active, token, offer.id) }
                    }
                }
            }
        }
    }

    /**
     * One thumbnail request: the file, its edge in pixels, the client and token captured when
     * queued, the key identity and whether to keep it on disk.
     */
    internal data class ThumbnailTask(
        val file: PcFile,
        val edge: Int,
        val connection: PairingClient,
        val token: String,
        val identity: String,
        val persist: Boolean,
    )
    /**
     * A computer entry with its path relative to the chosen phone folder.
     */
    private data class PcIncoming(val file: PcFile, val relative: String)
    private fun uploadGrantedFolder(request: JSONObject) {
        val connection = client ?: return
        val token = sessionToken ?: return
        val requestId = request.getString("id")
        // Only a single matching, still available grant of the active PC is accepted.
        val grant = phoneFolderGrants.singleOrNull { grant ->
            grant.id == request.getString("folderId") &&
                grant.fingerprint == activeInvite?.fingerprint &&
                phoneGrantStore.available(grant)
        }
        if (grant == null) {
            viewModelScope.launch(Dispatchers.IO) {
                reportUploadFailed(connection, token, requestId)
            }
            return
        }
        /**
         * A busy phone returns without a report.
         */
        if (transferring) return
        val photo = openedPhoto
        if ((photo?.downloading == true) || videoDownloading || backup.running || backupStarting) return
        transferJob = viewModelScope.launch {
            beginTransfer(true, 0L, grant.label)
            var commandResult = "failed"
            var sent = 0
            var unchanged = 0
            try {
                val skippedFiles = IntRef()
                val sentFiles = IntRef()
                withContext(Dispatchers.IO) {
                    uploadGrantedFolderTransfer(
                        this@ConnectionViewModel,
                        grant,
                        request,
                        connection,
                        token,
                        requestId,
                        skippedFiles,
                        sentFiles,
                    )
                }
                unchanged = skippedFiles.element
                sent = sentFiles.element
                commandResult = "complete"
                fileMessage = if (sent == 0 && unchanged > 0) {
                    "I file sono già presenti nella cartella"
                } else {
                    "Inviati $sent file · $unchanged già presenti"
                }
                // With nothing sent and nothing unchanged, a completion notice is still shown.
                if (sent == 0 && unchanged == 0) {
                    TransferNotifications.completed(getApplication(), true, grant.label)
                }
            } catch (error: kotlinx.coroutines.CancellationException) {
                commandResult = "cancelled"
                fileMessage = "Trasferimento annullato"
                throw error
            } catch (error: Exception) {
                fileMessage = "Invio non completato. Controlla spazio disponibile, connessione e cartella condivisa."
            } finally {
                transferring = false
                // Tell the PC how the request ended unless it completed.
                if (commandResult != "complete") {
                    viewModelScope.launch(Dispatchers.IO) {
                        reportUploadFailure(connection, token, requestId, Ref.ObjectRef<String>().also { it.element = commandResult })
                    }
                }
            }
        }
    }

    override fun onCleared() {
        // Cancels jobs and closes the client when the ViewModel goes away.
        disconnect()
    }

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
            // The backup state follows BackupMonitor for as long as the ViewModel lives.
            BackupMonitor.state.collect { state ->
                backup = state
            }
        }

        // Sync periodico col PC ogni 2 s.
        viewModelScope.launch {
            // A client that answered 404 is remembered and not polled again; a new client resumes
            // polling.
            var unsupportedClient: PairingClient? = null
            while (true) {
                delay(2_000L)
                val c = client ?: continue
                val token = sessionToken ?: continue
                // Sync waits while disconnected, transferring or backing up.
                if (!connected || transferring || backup.running || backupStarting ||
                    c === unsupportedClient
                ) continue
                val fingerprint = activeInvite?.fingerprint ?: continue
                try {
                    val res = withContext(Dispatchers.IO) {
                        syncPc(c, token, fingerprint)
                    }
                    // A reply that arrives after the client or token changed is dropped.
                    if (client !== c || sessionToken != token) continue
                    // Refresh the stored PC name of this PC's grants when the sync reports a
                    // name like "Mac (123)" or "PC (123)".
                    res.optString("serverName", "").let { server ->
                        if (Regex("(?:Mac|PC) \\(\\d{3}\\)").matches(server)) {
                            val remapped = phoneFolderGrants.map {
                                if (it.fingerprint == fingerprint) it.copy(pc = server) else it
                            }
                            if (remapped != phoneFolderGrants) {
                                withContext(Dispatchers.IO) { phoneGrantStore.save(remapped) }
                                phoneFolderGrants = remapped
                            }
                        }
                    }
                    // Drop the local grants of folders the PC reports as removed.
                    (res.optJSONArray("removedFolders") ?: res.optJSONArray("revoked"))?.let { arr ->
                        val ids = (0 until arr.length()).map { arr.getString(it) }.toSet()
                        val remaining = phoneFolderGrants.filterNot {
                            it.fingerprint == fingerprint && ids.contains(it.id)
                        }
                        if (remaining != phoneFolderGrants) {
                            withContext(Dispatchers.IO) { phoneGrantStore.save(remaining) }
                            phoneFolderGrants = remaining
                        }
                    }
                    // Replaced on each tick; a reply without access clears the prompt. The
                    // computer name is cut to 80 characters.
                    phoneAccessPrompt = res.optJSONObject("access")?.let {
                        PhoneAccessPrompt(
                            it.getString("id"),
                            it.getString("pc").take(80),
                            it.optBoolean("rootRead"),
                            it.optString("readScope", "root")
                        )
                    }
                    // Every pending listing request, or the single "listing" when the reply has no array.
                    val listings = res.optJSONArray("listings") ?: JSONArray().apply { res.optJSONObject("listing")?.let { put(it) } }
                    for (index in 0 until listings.length()) {
                        val listing = listings.getJSONObject(index)
                        // Each listing runs as its own child; runCatching keeps one failure from
                        // cancelling the loop.
                        launch {
                            // Applica il listing su IO.
                            withContext(Dispatchers.IO) {
                                runCatching { applyListing(c, token, listing, fingerprint, application) }
                            }
                        }
                    }
                    val currentOffer = res.optJSONObject("offer")?.let(PhoneOffer::parse)
                    // The offer follows the reply each tick, so it disappears when the computer
                    // withdraws it.
                    incomingPhoneOffer = currentOffer
                    if (currentOffer != null) {
                        // A single matching writable grant accepts the offer; otherwise it is rejected.
                        if (currentOffer.folderId.isNotBlank()) {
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
                        // An upload request is handled only on ticks without an offer.
                        res.optJSONObject("receive")?.let { request ->
                            uploadGrantedFolder(request)
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A 404 marks this client as unsupported and stops polling it; other errors
                    // are retried on the next tick.
                    if (e is ServerResponseException && e.code == 404) {
                        unsupportedClient = c
                    }
                }
            }
        }

        // Persiste subito il GUID
        saved.put("guid", deviceGuid)
        runCatching { secureStore.write(saved) }
        
        // A remembered device reconnects as soon as the ViewModel exists.
        if (rememberDevice && saved.has("credential")) reconnect()
    }
}

/**
 * Shows the preview first; the original is fetched only once the viewer asks for it.
 */
private suspend fun loadProgressivePhoto(
    connection: PairingClient,
    token: String,
    file: PcFile,
    session: ProgressivePhotoSession,
    model: ConnectionViewModel,
) = withContext(Dispatchers.IO) {
    // Focus is requested first, then a 2048-pixel preview; a failed preview sets a flag instead of
    // ending the session.
    RequestPhotoFocus(connection, token, file, session)()
    try {
        SavePreview(model, session, connection.image(token, file.path, true, 2048))()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        session.previewError = true
    }
    // Polls every 100 ms until the viewer asks for the original; cancelling the job ends the wait.
    while (!session.originalRequested) delay(100)
    val pending = Ref.ObjectRef<File>()
    // While downloading is true, transfers and backups refuse to start and closePhoto cancels the
    // link transfer.
    session.downloading = true
    try {
        session.original = DownloadOriginal(session, model, file, pending, connection, token)()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // A failed download deletes its partial file and marks the error on the session.
        pending.element?.delete()
        session.originalError = true
    } finally {
        session.downloading = false
    }
}

/** After a failed photo check the thumbnails resume, unless another photo was opened meanwhile. */
private suspend fun resetPhotoAfterFailure(model: ConnectionViewModel) = withContext(Dispatchers.Main) { ClosePhotoRestore(model)() }

/**
 * Reads the stream to its end and returns the digest as 64 lowercase hex characters; the caller
 * closes the stream.
 */
private fun sha256(input: InputStream): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(65536)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
