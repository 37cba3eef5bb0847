package com.example.calnevan

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ConnectionViewModel(app: Application) : AndroidViewModel(app) {
    private var transferJob: Job? = null
    private var client: PairingClient? = null
    private var sessionToken: String? = null
    private var videoDownloading = false
    private var saved: JSONObject? = null

    // Permessi del telefono -------------------------------------------------------

    private fun receiveGrantedOffer(offer: PhoneOffer, grant: PhoneFolderGrant, systemTree: Boolean) {
        val active = client ?: return
        val token = sessionToken ?: return
        // Only one transfer at a time: a running transfer, photo, video or backup download, or a
        // starting backup, makes the offer wait untouched.
        if (transferring || openedPhoto?.downloading == true || videoDownloading || backup.running || backupStarting) return
        transferJob = viewModelScope.launch {
            beginTransfer(false, offer.total, offer.pc)
            incomingPhoneOffer = null
            // Stays "failed" when a non-cancellation exception is caught.
            var result = "failed"
            var handoverStarted = false
            val received = mutableListOf<ReceivedPhoneFile>()
            var writtenBytes = 0L
            try {
                withContext(Dispatchers.IO) {
                    active.transferFileGrant(token, offer.grantId, saved = Runnable { handoverStarted = true }, received = { file, bytes ->
                        received += ReceivedPhoneFile(grant.label, file, bytes)
                    }) { file ->
                        writtenBytes += file.length()
                        val root = grant.root
                        if (systemTree) {
                            PhoneFileAccess.write(getApplication(), Uri.parse(grant.treeUri), file, offer.overwrite, writtenBytes)
                        } else if (root != null) {
                            PhoneFileAccess.write(getApplication(), root, file, offer.overwrite, writtenBytes)
                        } else {
                            PhoneFileAccess.write(getApplication(), null, file, offer.overwrite, writtenBytes)
                        }
                    }
                }
                result = "complete"
                // Nothing received although regular files were offered means all were already
                // there.
                fileMessage = if (received.isEmpty() && offer.files.any { !it.directory }) {
                    "I file sono già presenti nella cartella"
                } else {
                    "Ricevuti ${received.size} file · copie verificate"
                }
                // Fires only when every entry is a directory, including an empty file list.
                if (offer.files.all { it.directory }) {
                    TransferNotifications.completed(getApplication(), upload = false, name = grant.label)
                }
            } catch (error: CancellationException) {
                result = "cancelled"
                fileMessage = "Ricezione annullata: ${received.size} file salvati"
                // Rethrown so the coroutine stays cancelled; finally still runs and reports
                // "cancelled".
                throw error
            } catch (error: Exception) {
                fileMessage = "Ricezione interrotta: ${received.size} file salvati. Verifica permessi di scrittura, spazio e connessione."
            } finally {
                transferring = false
                if (received.isNotEmpty()) {
                    receivedPhoneFiles = receivedPhoneFiles + received.toList()
                }
                // Once the handover has begun, the phone gets the outcome; before that the grant
                // is rejected. Failures of either call are swallowed.
                if (handoverStarted) {
                    viewModelScope.launch(Dispatchers.IO) {
                        runCatching { active.reportFileGrantResult(token, offer.grantId, result) }
                    }
                } else {
                    viewModelScope.launch(Dispatchers.IO) {
                        runCatching { active.rejectFileGrant(token, offer.grantId) }
                    }
                }
            }
        }
    }

}
