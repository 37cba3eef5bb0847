/*
 * Writes preview bytes to preview.webp in a new, uniquely named cache directory and records it on
 * the session.
 */
package com.example.calnevan

import android.app.Application
import android.os.SystemClock

import java.io.File
import java.util.UUID

internal class SavePreview(
    private val model: ConnectionViewModel,
    private val session: ProgressivePhotoSession,
    private val bytes: ByteArray,
) {
    suspend operator fun invoke() {
        val dir = File(model.getApplication<Application>().cacheDir, "photo-session-${UUID.randomUUID()}")
            .apply { check(mkdirs()) }
        session.directory = dir
        File(dir, "preview.webp").apply {
            writeBytes(bytes)
            // elapsedRealtime is monotonic since boot, so this time suits measuring intervals, not
            // wall-clock dates.
            session.previewArrived = SystemClock.elapsedRealtime()
            session.preview = this
        }
    }
}
