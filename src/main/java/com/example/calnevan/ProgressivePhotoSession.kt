package com.example.calnevan

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred

/**
 * One opened PC photo: the thumbnail shows at once, then the preview, then the original once the
 * user zooms past the preview. Its id is the photo session the PC sees (media focus and
 * X-Photo-Session). Fields the viewer draws are Compose state.
 */
class ProgressivePhotoSession(val file: PcFile, val thumbnail: Bitmap?) {
    val id = UUID.randomUUID().toString()
    val started = SystemClock.elapsedRealtime()

    /** Completed once the preview has been on screen for a frame. */
    val displayed = CompletableDeferred<Unit>()

    /** The cache folder holding preview and original; deleted when the photo closes. */
    @Volatile
    var directory: File? = null
    @Volatile
    var previewArrived = 0L

    var preview by mutableStateOf<File?>(null)
    var previewError by mutableStateOf(false)
    var original by mutableStateOf<File?>(null)
    var originalRequested by mutableStateOf(false)
    var originalError by mutableStateOf(false)
    var originalDecodeError by mutableStateOf(false)
    var downloading by mutableStateOf(false)
    var bytes by mutableStateOf(0L)
}
