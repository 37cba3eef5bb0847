package com.example.calnevan

import kotlin.ranges.coerceAtLeast

/**
 * Однократный переход на запасное воспроизведение: по восстановимой ошибке или затянувшейся буферизации.
 */
internal class VideoFallbackPolicy(private val timeoutMs: Long) {
    var attempted: Boolean = false
        private set
    private var since: Long? = null

    /**
     * Returns true only on the first call, so the fallback runs at most once.
     */
    fun claim(): Boolean = if (attempted) false else {
        attempted = true
        true
    }

    fun timedOut(now: Long, buffering: Boolean, wantsPlay: Boolean, foreground: Boolean): Boolean {
        // Any interruption resets the timer, so only continuous buffering counts.
        if (!buffering || !wantsPlay || !foreground) {
            since = null
            return false
        }
        val first = since ?: now.also { since = it }
        // Floored at 1 s. E.g. timeoutMs 500 still waits 1000 ms.
        return now - first >= timeoutMs.coerceAtLeast(1_000L)
    }

    companion object {
        fun recoverable(code: Int): Boolean = code in setOf(
            2000,
            2001,
            2002,
            2004,
            2005,
            2006,
            1003,
        )
    }
}
