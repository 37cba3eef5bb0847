package com.example.calnevan

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/** Function reference to the local `checkActive` check, used while receiving files. */
internal class ConnectionViewModelReceivedCheck(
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
     * Each call repeats checkActive with the same context, flag, view model and grant given at
     * construction, so one instance can be invoked repeatedly.
     */
    override fun invoke() {
        checkActive(ctx, scoped, viewModel, grant)
    }
}
