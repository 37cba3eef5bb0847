package com.example.calnevan

import android.app.Application
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calnevan.shared.MediaWorkPolicy
import com.calnevan.shared.PairingInvite
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ConnectionViewModel(app: Application) : AndroidViewModel(app) {
    var client: PairingClient? = null
    var activeInvite: PairingInvite? = null
    private var localPhotoActive = false
    /**
     * This is read by the loader lambda and the waiting loop, which may run on other threads.
     */
    @Volatile
    private var photoForeground = false
    var sessionToken: String? = null
    lateinit var saved: JSONObject
    private val bulkNetworkJobs = ConcurrentHashMap.newKeySet<Job>()

    var thumbnailRevision by mutableStateOf(0)
        internal set

    val thumbnailLoader = RemoteThumbnailLoader(
        app = app,
        isGestureForeground = { photoForeground },
    )

    var openedOriginal by mutableStateOf<File?>(null)
        private set
    var previewLoading by mutableStateOf(false)
        private set
    // Progresso inline: bytes scaricati vs file totale
    var previewBytes by mutableStateOf(0L)
        internal set
    var previewTotal by mutableStateOf(0L)
        private set
    private val mediaPolicy = MediaWorkPolicy()
    private val secureStore = SecureDeviceStore(app)

    fun localPhotoFocus(active: Boolean) {
        localPhotoActive = active
        mediaPolicy.focus("local-viewer", active)
        // Thumbnails stay paused while an opened photo exists, even after the local viewer loses
        // focus.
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
        preview: Boolean = false,
        edge: Int = 256,
    ): ByteArray = coroutineScope {
        val queued = SystemClock.elapsedRealtime()
        var bytes: ByteArray? = null
        while (bytes == null) {
            // This polls every 40 ms, so a thumbnail starts at most about 40 ms after the photo
            // releases the network.
            while (photoForeground) {
                delay(40L)
            }
            val attempt = async { connection.thumbnail(token, file, preview, edge) }
            // The attempt is registered as a bulk network job while it runs. The finally block
            // removes it on success, failure or cancellation.
            bulkNetworkJobs.add(attempt)
            try {
                // queueMs is measured from the first call, so it includes foreground waits and
                // earlier cancelled attempts.
                Log.i("SynchMedia", "THUMB_START queueMs=" + (SystemClock.elapsedRealtime() - queued))
                bytes = attempt.await()
            } catch (cancelled: CancellationException) {
                // A cancelled attempt is retried only while this coroutine is still active and a
                // photo holds the foreground. Otherwise the cancellation propagates to the caller.
                if (!isActive || !photoForeground) throw cancelled
            } finally {
                bulkNetworkJobs.remove(attempt)
            }
        }
        bytes
    }

    var phoneFolderGrants by mutableStateOf<List<PhoneFolderGrant>>(emptyList())
        private set
    var phoneAccessPrompt by mutableStateOf<PhoneAccessPrompt?>(null)
        private set
    var receivedPhoneFiles by mutableStateOf<List<ReceivedPhoneFile>>(emptyList())
        internal set
    var grantingPhoneFolder by mutableStateOf(false)
        private set
    var rememberDevice by mutableStateOf(true)
        private set
    var deviceGuid by mutableStateOf("")
        private set

    // Con enabled=false dimentica il dispositivo: cancella il segreto locale
    // e prova a revocare la stessa credenziale sul desktop.
    fun changeRememberDevice(enabled: Boolean) {
        if (!enabled) {
            // The credential and client are captured before saved is replaced, because the new
            // object holds only the guid and the remember flag.
            val token = saved.optString("credential")
            val activeClient = client
            saved = JSONObject().put("guid", deviceGuid).put("remember", false)
            secureStore.write(saved)
            rememberDevice = false
            // Dimenticare il dispositivo disattiva anche il backup automatico.
            BackupMonitor.forget(getApplication())
            if (activeClient != null && token.isNotBlank()) {
                viewModelScope.launch {
                    // A failed revocation is caught and only changes the message. The disconnect
                    // runs after the revoke attempt because the revoke uses the client.
                    val revoked = runCatching { withContext(Dispatchers.IO) { activeClient.revokeDevice(token) } }.isSuccess
                    disconnect()
                    setMessage(if (revoked) "Dispositivo dimenticato e accesso revocato." else "Rimosso dal telefono. PC non raggiungibile: revoca il dispositivo anche sul desktop.")
                }
            } else {
                disconnect()
                setMessage("Dispositivo dimenticato sul telefono. Se il PC era offline, revocalo anche dalla sua lista Dispositivi.")
            }
            return
        }
        rememberDevice = true
        saved.put("remember", true)
        secureStore.write(saved)
        val session = sessionToken
        val activeClient = client
        val invite = activeInvite
        if (session != null && activeClient != null && invite != null) {
            viewModelScope.launch {
                // If this fails, rememberDevice stays true locally and only a message is shown.
                try { remember(activeClient, session, invite) } catch (_: Exception) {
                    setMessage("Per ricordare questo PC effettua un nuovo abbinamento QR.")
                }
            }
        }
    }
}
