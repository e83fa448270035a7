/*
 * Carries the suspended state of a suspend call on RequestChain: step is the resume point, and the
 * other fields keep values that must survive each suspension.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.maa

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ChainContinuation(
    val owner: RequestChain,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var state: Any? = null

    var value: Any? = null

    var block: Function2<*, *, *>? = null

    var tag: String? = null

    var payload: Any? = null

    var step: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? = TODO()
}
