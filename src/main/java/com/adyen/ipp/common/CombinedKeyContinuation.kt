/*
 * Resume point for a suspended SoftPosConfigApiImpl.loadCombinedKey call: invokeSuspend stores the
 * outcome, flags label and calls loadCombinedKey again, passing null for both ordinary arguments
 * and itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.adyen.ipp.common

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class CombinedKeyContinuation(
    private val service: SoftPosConfigApiImpl,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField var `L$0`: Any? = null
    @JvmField var `L$1`: Any? = null
    @JvmField var result: Any? = null
    @JvmField var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit marks the call as a resumption under the Kotlin coroutine
        // convention, so the suspend function reuses this object instead of starting fresh.
        label = label or Int.MIN_VALUE
        // The suspending call receives this continuation as its last argument
        return (service::loadCombinedKey as (Any?, Any?, Continuation<Any?>) -> Any?).invoke(null, null, this)
    }
}
