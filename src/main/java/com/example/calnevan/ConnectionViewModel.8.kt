package com.example.calnevan

import android.app.Application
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
    private lateinit var saved: JSONObject
    private var client: PairingClient? = null
    private var activeInvite: PairingInvite? = null
    private var job: Job? = null
    private var listJob: Job? = null
    private var sessionToken: String? = null

    fun connect(raw: String) {
        // Tear down any previous attempt first so two pairings never run at once.
        disconnect()
        job = viewModelScope.launch {
            // Tracks the client this coroutine created, so the finally block closes only that one
            // and never a newer connection.
            var owned: PairingClient? = null
            setBusy(true)
            try {
                val invite = PairingInvite.parse(raw, System.currentTimeMillis())
                setHost(invite.host)
                activeInvite = invite
                val connection = PairingClient(invite)
                owned = connection
                client = connection
                setMessage("Verifica dell’identità del PC…")
                val response = withContext(Dispatchers.IO) { connection.requestPairing() }
                val poll = response.getString("poll")
                val code = response.getString("code")
                setCode(code)
                setMessage("Controlla il codice sul PC e autorizza il dispositivo.")
                // A 60 s window with 1.5 s between polls allows at most about 40 polls.
                val deadline = System.currentTimeMillis() + 60_000
                var session: String? = null
                // Poll until the PC approves or denies the pairing, or the deadline passes.
                while (System.currentTimeMillis() < deadline && session == null) {
                    delay(1_500)
                    val result = withContext(Dispatchers.IO) { connection.pollPairing(poll) }
                    when (result.getString("status")) {
                        "approved" -> session = result.getString("session")
                        "denied" -> throw IllegalStateException("Il PC ha rifiutato l’abbinamento.")
                    }
                }
                if (session == null) throw IllegalStateException("Tempo scaduto. Genera un nuovo QR sul PC.")
                // Copy into a val so the IO lambda captures a fixed, non-null credential.
                val credential = session
                withContext(Dispatchers.IO) { connection.approveDevice(credential) }
                if (rememberDevice) remember(connection, credential, invite)
                // When the device is remembered, the stored credential wins, and the fresh one is
                // used only if none is stored.
                sessionToken = if (rememberDevice) saved.optString("credential", credential) else credential
                setCode("")
                setConnected(true)
                setBusy(false)
                refresh()
                setMessage("PC collegato. Canale HTTPS verificato.")
                recoverBackup(connection, sessionToken!!, invite)
                monitorConnection(connection)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                cancelTransfer()
                listJob?.cancel()
                sessionToken = null
                setConnected(false)
                setCode("")
                setBusy(false)
                setMessage(
                    when (error) {
                        is IllegalArgumentException -> error.message ?: "QR non valido"
                        else -> "Connessione interrotta o non autorizzata. Controlla rete, autorizzazione e QR sul PC."
                    },
                )
                if (recoverableConnectionFailure(error)) scheduleAutoReconnect()
            } finally {
                owned?.close()
                // Clear the shared client only if a newer connect() has not already replaced it
                // with its own connection.
                if (client === owned) client = null
            }
        }
    }
}
