/*
 * Suspend block of arity two that receives a CoroutineScope and runs with the captured
 * PendingRequestHost; invoke starts it and invokeSuspend resumes it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.maa

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

internal class ObserverLambda(
    private val host: PendingRequestHost,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * Returns a fresh instance bound to the given completion, so each start gets its own state.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = TODO()

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? = TODO()

    public override fun invokeSuspend(result: Result<Any?>): Any? = TODO()
}
