package com.example.calnevan

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/** Function reference to the local `checkActive` check, used while looking for duplicates. */
internal class ConnectionViewModelDuplicatesCheck(
    private val ctx: CoroutineContext,
    private val scoped: Boolean,
    private val viewModel: ConnectionViewModel,
    private val grant: PhoneFolderGrant
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "checkActive",
    "invokeSuspend\$checkActive(Lkotlin/coroutines/CoroutineContext;ZLcom/example/calnevan/ConnectionViewModel;Lcom/example/calnevan/PhoneFolderGrant;)V",
    0
),
Function0<Any?> {
    /**
     * Takes no arguments, so it fits any Function0 slot; the four values fixed at construction are
     * passed to checkActive unchanged on every call.
     */
    override fun invoke() {
        checkActive(ctx, scoped, viewModel, grant)
    }
}
