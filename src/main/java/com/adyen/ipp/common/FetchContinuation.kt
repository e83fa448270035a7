/*
 * Resume point for a suspended ConfigurationHandlerImpl.fetch call: invokeSuspend records the
 * outcome, flags label and calls fetch again with false for forceRetrieve and itself as the
 * continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.adyen.ipp.common

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

public class FetchContinuation(
    private val service: ConfigurationHandlerImpl,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField public var `Z$0`: Boolean = false
    @JvmField public var `L$0`: Any? = null
    @JvmField public var `L$1`: Any? = null
    @JvmField public var result: Any? = null
    @JvmField public var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit marks this as a resumption under the Kotlin coroutine convention.
        label = label or Int.MIN_VALUE
        // The suspending call receives this continuation as its last argument
        return (service::fetch as (Boolean, Continuation<Any?>) -> Any?).invoke(false, this)
    }
}
