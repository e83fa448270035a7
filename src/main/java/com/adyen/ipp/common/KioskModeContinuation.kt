/*
 * Resume point for a suspended KioskModeProvider.getKioskModeEnabledFromParameters call, which
 * takes no ordinary arguments: invokeSuspend saves the outcome, flags label and re-enters the call
 * with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.adyen.ipp.common

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

public class KioskModeContinuation(
    private val service: KioskModeProvider,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    /**
     * Holds the raw Result passed to invokeSuspend, failure included.
     */
    @JvmField public var result: Any? = null
    @JvmField public var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // The suspending call receives this continuation as its last argument
        return (service::getKioskModeEnabledFromParameters as (Continuation<Any?>) -> Any?).invoke(this)
    }
}
