/*
 * Cancellable progress callback that publishes the overall transferred byte count to the view
 * model.
 */
package com.example.calnevan

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.ensureActive

private class SendProgressListener(
    private val ctx: CoroutineContext,
    private val model: ConnectionViewModel,
    private val bytes: Ref.LongRef
) : (Long) -> Unit {
    override fun invoke(current: Long) {
        ctx.ensureActive()
        // Earlier total plus current, e.g. 1000 + 250 shows 1250.
        model.transferred = bytes.element + current
    }
}
