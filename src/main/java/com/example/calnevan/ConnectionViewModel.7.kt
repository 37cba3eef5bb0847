package com.example.calnevan

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConnectionViewModel(app: Application) : AndroidViewModel(app) {
    private var fileMessageExpiry: Job? = null

    private var transferBytes by mutableStateOf(0L)

    private var transferStarted = 0L

    var transferName by mutableStateOf("")
        internal set

    var transferring: Boolean
        get() = transferActive
        private set(value) {
            transferActive = value
            if (value) {
                // A failure to start the notification is swallowed, so the transfer still counts
                // as active.
                runCatching { TransferNotifications.start(getApplication(), transferUpload, transferTotal) }
            } else {
                TransferNotifications.stop(getApplication())
            }
            scheduleFileMessageExpiry()
        }

    var transferred: Long
        get() = transferBytes
        internal set(value) {
            transferBytes = value
            // Progress reaches the notification only while a transfer is active.
            if (transferActive) {
                TransferNotifications.update(getApplication(), transferUpload, value, transferTotal)
            }
        }

    private fun beginTransfer(up: Boolean, total: Long, name: String = "") {
        // Direction and total are set before transferring, since starting the notification reads
        // them.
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
        // Cancelled first so an older timer cannot hide or clear a newer message.
        fileMessageExpiry?.cancel()
        fileMessageVisible = true
        val completed = fileMessage.contains("copia verificata") ||
            fileMessage.contains("copie verificate")
        // The timer starts only once a transfer has ended with a verified-copy message; any other
        // message stays on screen.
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
            val elapsed = SystemClock.elapsedRealtime() - transferStarted
            val done = transferred
            if (elapsed < 1500 || done <= 0L || transferTotal <= done) return null
            // Remaining time scales elapsed time by bytes left over bytes done; 25 of 100 MB after
            // 5000 ms gives 75 × 5000 / 25 / 1000 = 15 seconds.
            val remaining = (transferTotal - done).toDouble() * elapsed / done / 1000.0
            // Never reports zero while bytes remain.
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
    var nextOffset by mutableStateOf(0)
        private set

    var receiveSelection: List<PcFile> = emptyList()

    var selectedDownload by mutableStateOf<PcFile?>(null)

    var backup by mutableStateOf<BackupState?>(null)
        internal set
    var backupStarting by mutableStateOf(false)
        private set
}
