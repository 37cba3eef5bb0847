package com.example.calnevan

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calnevan.shared.PairingInvite
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ConnectionViewModel(application: Application) : AndroidViewModel(application) {
    private var client: PairingClient? = null
    private var sessionToken: String? = null
    private var saved = JSONObject()
    private var activeInvite: PairingInvite? = null
    private var resumeFolder: String = ""
    private var autoReconnectJob: Job? = null

    var message by mutableStateOf("")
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
        /**
         * Every assignment restarts the expiry timer, even for the same text.
         */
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
        while (true) {
            // Back off by 2 s per failure, capped at the normal 10 s polling interval
            val delayMs = if (consecutiveFailures == 0) 10_000L else (2_000L * consecutiveFailures).coerceAtMost(10_000L)
            delay(delayMs)
            // Once the session token is cleared, monitoring stops.
            val token = sessionToken ?: break
            try {
                withContext(Dispatchers.IO) { client.checkChannel(token) }
                val wasDegraded = consecutiveFailures > 0
                consecutiveFailures = 0
                lastSuccessfulCheck = SystemClock.elapsedRealtime()
                connected = true
                message = "PC collegato. Canale HTTPS verificato."
                // After a run of failures, the listing is reloaded, but never while a transfer or
                // a listing is in progress.
                if (wasDegraded && !transferring && !listing) {
                    refresh(folder.ifBlank { resumeFolder })
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only recoverable failures are retried. Any other exception ends the monitoring
                // loop.
                if (!recoverableConnectionFailure(error)) throw error
                consecutiveFailures++
                val offlineLongEnough = SystemClock.elapsedRealtime() - lastSuccessfulCheck >= 90_000L
                connected = transferring || !offlineLongEnough
                message = "Rete temporaneamente non disponibile · riconnessione automatica…"
                withContext(Dispatchers.IO) { client.recoverFromModeChange() }
            }
        }
    }

    fun retryConnection() {
        if (busy) return
        val currentClient = client
        val token = sessionToken
        if (currentClient != null && token != null) {
            viewModelScope.launch {
                busy = true
                try {
                    message = "Riconnessione al PC…"
                    withContext(Dispatchers.IO) { currentClient.connectWithToken(token) }
                    connected = true
                    message = "PC riconnesso"
                    if (!transferring) refresh(folder.ifBlank { resumeFolder })
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (recoverableConnectionFailure(error)) {
                        message = "PC temporaneamente non raggiungibile. Riprovo automaticamente…"
                    } else {
                        // The message is set after disconnect() so this text is the one left
                        // shown.
                        disconnect()
                        message = "Accesso non autorizzato o identità del PC non valida. Verifica il dispositivo sul server."
                    }
                } finally {
                    busy = false
                }
            }
            return
        }
        // With no live session, fall back to the stored credential, and only when the device is
        // remembered.
        if (rememberDevice && saved.has("credential")) {
            connected = false
            reconnect()
        }
    }

    private fun scheduleAutoReconnect() {
        // Do nothing if a retry is already pending, there is no invite, or there is no token or
        // remembered credential to reconnect with.
        if (autoReconnectJob?.isActive == true || activeInvite == null || (sessionToken == null && !(rememberDevice && saved.has("credential")))) return
        autoReconnectJob = viewModelScope.launch {
            delay(1_500)
            // State is checked again after the wait because it may have changed meanwhile.
            if (!connected && !busy) retryConnection()
        }
    }

}
