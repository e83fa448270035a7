/*
 * Suspension record for a SequenceRunner suspend call: state is the resume label, and first,
 * second and third keep values needed after each suspension.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.maa

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SequencedContinuation(
    val owner: SequenceRunner,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var first: Any? = null

    var second: Any? = null

    var third: Any? = null

    var state: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? = TODO()
}
