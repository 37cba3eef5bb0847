/*
 * Callback form of ensureActive: throws CancellationException once the context's job is no longer
 * active.
 */
package com.example.calnevan

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.ensureActive

private class SendActiveCheck(private val ctx: CoroutineContext) : () -> Unit {
    override fun invoke() = ctx.ensureActive()
}
