/*
 * Suspension record for a StoredInstantRepository suspend call: state picks the resume label,
 * while value and cache stay live across the suspension.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.maa

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class StoredInstantClearContinuation(
    val owner: StoredInstantRepository,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var value: Any? = null

    var cache: Any? = null

    var state: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? = TODO()
}
