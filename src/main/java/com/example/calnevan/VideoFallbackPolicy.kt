/*
 * Holds the state for a single fallback try: the flag that claim sets and the time buffering was
 * first seen. Callers can test an error with recoverable, or poll timedOut with the player's
 * current conditions.
 */
package com.example.calnevan

import androidx.media3.common.PlaybackException
import kotlin.ranges.coerceAtLeast

/**
 * A one-time switch to fallback playback, on a recoverable error or on buffering that lasts too long.
 */
internal class VideoFallbackPolicy(private val timeoutMs: Long) {
    var attempted: Boolean = false
        private set
    private var since: Long? = null

    /**
     * Returns true on the first call only, and every later call returns false.
     */
    fun claim(): Boolean = if (attempted) false else {
        attempted = true
        true
    }

    fun timedOut(now: Long, buffering: Boolean, wantsPlay: Boolean, foreground: Boolean): Boolean {
        // Pausing, not buffering or going to the background resets the clock, so only unbroken
        // buffering counts toward the timeout.
        if (!buffering || !wantsPlay || !foreground) {
            since = null
            return false
        }
        val first = since ?: now.also { since = it }
        // A timeout under one second is raised to 1000 ms. For example, with timeoutMs 500 and
        // buffering first seen at 10_000, the result turns true at now 11_000.
        return now - first >= timeoutMs.coerceAtLeast(1_000L)
    }

    companion object {
        /**
         * Only these I/O and timeout codes count as recoverable, and any other code returns false.
         */
        fun recoverable(code: Int): Boolean = code in setOf(
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION,
            PlaybackException.ERROR_CODE_TIMEOUT,
        )
    }
}
