/*
 * Upload progress callback that checks cancellation and the grant before publishing the running
 * byte total.
 */
package com.example.calnevan

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

internal class UploadProgressListener(
    private val model: ConnectionViewModel,
    private val bytes: Ref.LongRef,
    private val ctx: CoroutineContext,
    private val grant: PhoneFolderGrant
) : (Long) -> Unit {
    override fun invoke(count: Long) {
        // If this check throws, the total below is not updated.
        checkActive(ctx, model, grant)
        model.transferred = bytes.element + count
    }
}
