package com.example.calnevan

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calnevan.shared.PairingInvite
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ConnectionViewModel(application: Application) : AndroidViewModel(application) {
    private var client: PairingClient? = null
    private var activeInvite: PairingInvite? = null
    private var sessionToken: String? = null

    private var videoDownloading = false
    private var transferJob: Job? = null
    private var previewJob: Job? = null
    private var mediaGeneration = 0L

    internal var openedVideo by mutableStateOf<VideoPlaybackRequest?>(null)
        private set

    fun openLocalVideo(uri: Uri, name: String) {
        openedVideo = VideoPlaybackRequest(name, uri)
    }

    fun closeVideo() {
        openedVideo = null
        cancelMediaPreview()
    }

    fun cancelMediaPreview() {
        mediaGeneration++
        previewJob?.cancel()
        previewJob = null
        // Only a loading preview owns the client's transfer, so closing a preview never cuts off a
        // send or backup in progress.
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
        runCatching {
            val status = withContext(Dispatchers.IO) { client.recoverBackupStatus(token) }
            // Any other status leaves the monitor untouched.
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
        // No backup starts while a send, photo or video download, or another backup is active, or
        // when no paths are given.
        if (transferring || openedPhoto?.downloading == true || videoDownloading || backup.running || backupStarting || paths.isEmpty()) return
        viewModelScope.launch {
            backupStarting = true
            try {
                val id = withContext(Dispatchers.IO) { activeClient.requestBackup(token, paths, destination) }
                // Seeds the monitor with a running status in the analysis phase, since only the
                // backup id comes back from the request.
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
                // The request may have reached the PC even though the call failed, so ask for its
                // status and attach the monitor if it is running.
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
        // Cancelling the coroutine alone may not stop the client's IO call, so the client transfer
        // is cancelled too.
        transferJob?.cancel()
        transferJob = null
        client?.cancelTransfer()
    }

    fun send(context: Context, uris: List<Uri>, destination: String = folder) {
        val activeClient = client ?: return
        val token = sessionToken ?: return
        if (transferring || openedPhoto?.downloading == true || videoDownloading || backup.running || backupStarting || uris.isEmpty()) return
        val job = viewModelScope.launch {
            beginTransfer(true, 0L)
            var sent = 0
            var skipped = 0
            try {
                withContext(Dispatchers.IO) {
                    transferFiles(
                        destination,
                        activeClient,
                        token,
                        uris,
                        context,
                        onSending = { name, current, total, bytes, total2 -> updateTransferProgress(true, name, current, total, bytes, total2) },
                        onSent = { sent++ },
                        onSkipped = { skipped++ },
                    )
                }
                // With 0 sent and 3 skipped, this reports that the files already exist instead of
                // "Inviati 0 file".
                fileMessage = if (sent == 0 && skipped > 0) {
                    "I file sono già presenti nella cartella"
                } else {
                    "Inviati $sent file · $skipped già presenti"
                }
                // The folder is refreshed only after a transfer that did not throw.
                refreshAfterTransfer(activeClient, token, destination)
            } catch (cancelled: CancellationException) {
                fileMessage = "Trasferimento annullato"
                throw cancelled
            } catch (_: Exception) {
                fileMessage = "Invio non completato. Controlla spazio disponibile, connessione e cartella condivisa."
            } finally {
                setTransferring(false)
            }
        }
        transferJob = job
    }

}
