/*
 * Holds one playback request's inputs: name, URI, optional source factory, cached file and suspend
 * downloader, size, a 15 000 ms default buffering timeout, and a no-op cancel callback.
 */
package com.example.calnevan

import android.net.Uri
import androidx.media3.datasource.DataSource
import java.io.File

data class VideoPlaybackRequest(
    val name: String,
    val uri: Uri,
    val source: DataSource.Factory? = null,
    val cached: File? = null,
    val size: Long = 0L,
    val bufferingTimeoutMs: Long = 15_000L,
    val download: (suspend (onProgress: (Long) -> Unit) -> File)? = null,
    val cancel: () -> Unit = {},
)
