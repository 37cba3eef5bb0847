/*
 * Stores downloaded bytes on the session after throwing CancellationException if the coroutine was
 * cancelled.
 */
package com.example.calnevan

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.ensureActive

internal class PhotoDownloadProgress(
    private val ctx: CoroutineContext,
    private val photo: ProgressivePhotoSession,
) : (Long) -> Unit {
    override fun invoke(bytes: Long) {
        ctx.ensureActive()
        photo.bytes = bytes
    }
}
