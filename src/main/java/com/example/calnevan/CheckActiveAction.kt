package com.example.calnevan

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

internal class CheckActiveAction(
    private val ctx: CoroutineContext,
    private val model: ConnectionViewModel,
    private val grant: PhoneFolderGrant
) : () -> Unit {
    /**
     * Runs checkActive for this grant on each call, as a callback.
     */
    override fun invoke() = checkActive(ctx, model, grant)
}

/** Stops on cancellation, and once the grant is no longer an enabled grant of the connected PC. */
internal fun checkActive(ctx: CoroutineContext, model: ConnectionViewModel, grant: PhoneFolderGrant) =
    checkActive(ctx, true, model, grant)

/** Only a scoped grant is re-checked on the view model; cancellation always stops. */
internal fun checkActive(ctx: CoroutineContext, scoped: Boolean, model: ConnectionViewModel, grant: PhoneFolderGrant) {
    ctx.ensureActive()
    if (scoped) model.ensurePhoneFolder(grant.id)
}
