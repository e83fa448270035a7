/*
 * Suspension record for ProcessingPipeline: state marks the resume point and result holds the
 * resumed value. Input, output, cursor and pending keep working values alive across suspensions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.maa

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ProcessingContinuation(
    val owner: ProcessingPipeline,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null

    var state: Int = 0

    var input: Any? = null

    var output: Any? = null

    var cursor: Any? = null

    var pending: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? = TODO()
}
