package com.example.calnevan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calnevan.shared.PairingInvite
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ConnectionViewModel(
    application: Application,
    private val secureStore: SecureDeviceStore
) : AndroidViewModel(application) {
    private var client: PairingClient? = null
    private var activeInvite: PairingInvite? = null
    private var sessionToken: String? = null
    private var resumeFolder: String? = null
    private lateinit var saved: JSONObject
    private var job: Job? = null

    private suspend fun remember(connection: PairingClient, credential: String, invite: PairingInvite) {
        val sessionCredential = withContext(Dispatchers.IO) {
            requestCredential(connection, credential)
        }
        if (rememberDevice) {
            saved.put("credential", sessionCredential)
                .put("host", invite.host)
                .put("port", invite.port)
                .put("fingerprint", invite.fingerprint)
                .put("remember", true)
            secureStore.write(saved)
            sessionToken = sessionCredential
            recoverBackup(connection, sessionCredential!!, invite)
        } else {
            withContext(Dispatchers.IO) { sendCredential(connection, sessionCredential) }
        }
    }

    fun reconnect() {
        // Returns early with no stored credential, or while an attempt is running or a connection
        // is up, so only one reconnect job runs at a time.
        if (!saved.has("credential") || busy || connected) return
        val existingClient = client
        val savedSession = sessionToken
        if (existingClient != null && savedSession != null) {
            retryConnection()
            return
        }
        // Read before disconnect() so the folder reopened is the one current when reconnect() was
        // called.
        val targetFolder = folder.ifBlank { resumeFolder }
        disconnect()
        job = viewModelScope.launch {
            busy = true
            var candidate: PairingClient? = null
            try {
                val discovered = withContext(Dispatchers.IO) { findRemembered(saved) }
                // A discovered address wins; the stored host and port are used only when discovery
                // returns nothing.
                val recoveredHost = discovered?.first ?: saved.optString("host")
                // A non-private host throws IllegalArgumentException here, which the catch below
                // handles like any other failure.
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
                withContext(Dispatchers.IO) { connectRemembered(connection, credential) }
                // The stored address is updated only after connectRemembered succeeds, so a failed
                // attempt keeps the previous one.
                saved.put("host", recoveredHost).put("port", invite.port)
                secureStore.write(saved)
                sessionToken = credential
                connected = true
                busy = false
                message = "PC ricordato connesso"
                refresh(targetFolder)
                recoverBackup(connection, credential, invite)
                monitorConnection(connection)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                connected = false
                busy = false
                sessionToken = null
                cancelTransfer()
                if (recoverableConnectionFailure(error)) {
                    message = "PC non raggiungibile. Verifico di nuovo la connessione automaticamente…"
                    scheduleAutoReconnect()
                } else {
                    message = "Accesso non autorizzato o identità del PC non valida. Verifica il dispositivo sul server."
                }
            } finally {
                // Runs on success, failure and cancellation; client is cleared only if a newer
                // connection has not replaced it.
                candidate?.close()
                if (client === candidate) client = null
            }
        }
    }

}
