package com.example.calnevan

import kotlin.coroutines.CoroutineContext

/** Function reference to the local `checkActive` check, used while looking for duplicates. */
internal class ConnectionViewModelDuplicatesCheck(
    private val ctx: CoroutineContext,
    private val scoped: Boolean,
    private val viewModel: ConnectionViewModel,
    private val grant: PhoneFolderGrant
) : () -> Unit {
    /**
     * Takes no arguments, so it fits any () -> Unit slot; the four values fixed at construction are
     * passed to checkActive unchanged on every call.
     */
    override fun invoke() {
        checkActive(ctx, scoped, viewModel, grant)
    }
}
