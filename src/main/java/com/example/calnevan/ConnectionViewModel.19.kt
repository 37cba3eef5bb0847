package com.example.calnevan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calnevan.shared.PairingInvite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ConnectionViewModel(application: Application, private val phoneGrantStore: PhoneFolderGrantStore) : AndroidViewModel(application) {
    private data class ThumbnailTask(
        val file: PcFile,
        val edge: Int,
        val connection: PairingClient,
        val token: String,
        val fingerprint: String,
        val persist: Boolean,
    )
    private data class PcIncoming(val file: PcFile, val relative: String)
    private var activeInvite: PairingInvite? = null

    private var sessionToken: String? = null
    private var client: PairingClient? = null
    private var transferJob: Job? = null
    private var videoDownloading = false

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
        // With no usable grant, the PC still gets a reply through the fallback on the IO
        // dispatcher, and no transfer is started.
        if (grant == null) {
            viewModelScope.launch(Dispatchers.IO) {
                uploadGrantedFolderFallback(connection, token, requestId)
            }
            return
        }
        if (transferring) return
        val photo = openedPhoto
        // Any running transfer, photo or video download, or backup makes this request return
        // without any reply to the PC.
        if ((photo?.downloading == true) || videoDownloading || backup.running || backupStarting) return
        transferJob = viewModelScope.launch {
            beginTransfer(true, 0L, grant.label)
            // Starts as "failed" so an exception thrown before completion is reported as a
            // failure.
            var commandResult = "failed"
            var sent = 0
            var unchanged = 0
            try {
                withContext(Dispatchers.IO) {
                    uploadGrantedFiles(
                        grant,
                        request,
                        connection,
                        token,
                        requestId,
                    ) { skippedCount, sentCount ->
                        unchanged = skippedCount
                        sent = sentCount
                    }
                }
                commandResult = "complete"
                // With 0 sent and 2 unchanged the message reports the files as already present;
                // with 3 sent and 2 unchanged it reads "Inviati 3 file · 2 già presenti".
                fileMessage = if (sent == 0 && unchanged > 0) {
                    "I file sono già presenti nella cartella"
                } else {
                    "Inviati $sent file · $unchanged già presenti"
                }
                if (sent == 0 && unchanged == 0) {
                    TransferNotifications.completed(getApplication(), true, grant.label)
                }
            } catch (error: kotlinx.coroutines.CancellationException) {
                commandResult = "cancelled"
                fileMessage = "Trasferimento annullato"
                // Rethrown so the cancellation still propagates; the finally block reports
                // "cancelled".
                throw error
            } catch (error: Exception) {
                fileMessage = "Invio non completato. Controlla spazio disponibile, connessione e cartella condivisa."
            } finally {
                // Cleared on every exit so the guard above does not block later requests.
                transferring = false
                // Tell the PC how the request ended unless it completed.
                if (commandResult != "complete") {
                    // A separate coroutine, so the report still goes out after this job was
                    // cancelled.
                    viewModelScope.launch(Dispatchers.IO) {
                        uploadGrantedFolderRetry(connection, token, requestId, commandResult)
                    }
                }
            }
        }
    }

    override fun onCleared() {
        disconnect()
    }

}
