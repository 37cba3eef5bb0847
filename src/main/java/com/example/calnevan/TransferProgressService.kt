/*
 * Keeps a foreground notification showing while this service runs, built from the intent's upload
 * flag and total, with zero bytes done.
 */
package com.example.calnevan

import android.app.Service
import android.content.Intent
import android.os.IBinder

class TransferProgressService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or missing extras fall back to a download with a total of 0.
        startForeground(
            2999,
            TransferNotifications.progressNotification(
                this, intent?.getBooleanExtra("upload", false) ?: false,
                0L, intent?.getLongExtra("total", 0L) ?: 0L,
            ),
        )
        // The system does not restart the service if it kills it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Removes the notification when the service ends.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
