/*
 * Suspension record for LoggedRuleCheck's suspend evaluation: state marks where to resume, and
 * value and result carry intermediate data between resumptions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.maa

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class RetryCheckContinuation(
    val owner: LoggedRuleCheck,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var value: Any? = null

    var result: Any? = null

    var state: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? = TODO()
}
