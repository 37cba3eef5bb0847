package com.example.calnevan

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.calnevan.shared.PairingInvite
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Follows the PC backup stored by BackupMonitor while it runs, also with the app closed: every 2 s
 * it asks the PC for its status with the stored address and credential, first passing on a
 * requested cancel, and posts the outcome. A tap on its notifications opens the backup monitor.
 */
class BackupMonitorService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(2998, progress(BackupMonitor.state.value))
        // A later start, such as a cancel request, finds the loop running; it reads the stored
        // cancel flag on its next round.
        if (job?.isActive != true) job = scope.launch { monitor() }
        // Not restarted if the process is killed; the app resumes monitoring when it starts again.
        return START_NOT_STICKY
    }

    private suspend fun monitor() {
        var client: PairingClient? = null
        var reconnecting = false
        BackupMonitor.monitoring(this, true)
        try {
            while (true) {
                val payload = BackupMonitor.read(this)
                if (payload.optString("status") != "running") break
                try {
                    val credential = payload.getString("credential")
                    val id = payload.getString("id")
                    val active = client ?: PairingClient(
                        PairingInvite(payload.getString("host"), payload.getInt("port"), payload.getString("fingerprint"), "", 0L),
                    ).also { client = it }
                    if (payload.optBoolean("cancelRequested")) active.cancelBackup(credential, id)
                    BackupMonitor.update(this, active.backupStatus(credential, id))
                    reconnecting = false
                    runCatching { notificationManager().notify(2998, progress(BackupMonitor.state.value)) }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // An unreachable PC is asked again; a refusal (expired credential, unknown
                    // backup, another certificate) stops monitoring until the app reconnects.
                    if (!recoverableConnectionFailure(error)) {
                        BackupMonitor.offline("Monitoraggio sospeso. Riconnetti il PC per verificare il backup.")
                        break
                    }
                    BackupMonitor.offline("PC non raggiungibile. Riprovo automaticamente…")
                    if (!reconnecting) result(R.string.backup_reconnecting_notification)
                    reconnecting = true
                }
                delay(2_000L)
            }
            when (BackupMonitor.read(this).optString("status")) {
                "complete" -> result(R.string.backup_completed_notification)
                "failed", "cancelled" -> result(R.string.backup_failed_notification)
            }
        } finally {
            client?.close()
            BackupMonitor.monitoring(this, false)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notificationManager() = getSystemService(NotificationManager::class.java)!!

    private fun builder(channel: String): Notification.Builder {
        TransferNotifications.channels(this)
        val open = PendingIntent.getActivity(
            this, 1,
            Intent(this, MainActivity::class.java).putExtra("monitor_backup", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channel) else Notification.Builder(this))
            .setContentIntent(open)
    }

    /** An unknown percent (-1) shows an indeterminate bar. */
    private fun progress(state: BackupState): Notification = builder("file_progress")
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle(notificationContext(this).getString(R.string.ui_backup_pc_in_corso))
        .setContentText(state.statusMessage.ifBlank { state.message })
        .setProgress(100, state.percent.coerceAtLeast(0), state.percent < 0)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .build()

    /** Results share one id, so the final outcome replaces a reconnecting notice. */
    private fun result(text: Int) {
        runCatching {
            notificationManager().notify(
                2997,
                builder("file_results").setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(notificationContext(this).getString(R.string.ui_backup_pc))
                    .setContentText(notificationContext(this).getString(text))
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }
}
