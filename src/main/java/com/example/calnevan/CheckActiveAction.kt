package com.example.calnevan

import kotlin.coroutines.CoroutineContext

private class CheckActiveAction(
    private val ctx: CoroutineContext,
    private val model: ConnectionViewModel,
    private val grant: PhoneFolderGrant
) : () -> Unit {
    /**
     * Runs checkActive for this grant on each call, as a callback.
     */
    override fun invoke() = checkActive(ctx, model, grant)
}
