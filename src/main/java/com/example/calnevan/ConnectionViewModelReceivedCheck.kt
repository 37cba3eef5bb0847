package com.example.calnevan

import kotlin.coroutines.CoroutineContext

/** Function reference to the local `checkActive` check, used while receiving files. */
internal class ConnectionViewModelReceivedCheck(
    private val ctx: CoroutineContext,
    private val scoped: Boolean,
    private val viewModel: ConnectionViewModel,
    private val grant: PhoneFolderGrant
) : () -> Unit {
    /**
     * Each call repeats checkActive with the same context, flag, view model and grant given at
     * construction, so one instance can be invoked repeatedly.
     */
    override fun invoke() {
        checkActive(ctx, scoped, viewModel, grant)
    }
}
