/*
 * Suspension record for a StoredInstantRepository suspend call: value survives the suspension, and
 * state tells invokeSuspend where to continue.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.maa

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class InstantSaveContinuation(
    val owner: StoredInstantRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var value: Any? = null

    var state: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? = TODO()
}
