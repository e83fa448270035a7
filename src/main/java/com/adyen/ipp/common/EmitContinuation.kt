/*
 * Resume point for a suspended OperationStateEmitter.emit call: on resumption it saves the outcome
 * in result, flags label and re-enters emit with null as the value and itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.adyen.ipp.common

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

public class EmitContinuation(
    private val collector: OperationStateEmitter,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField public var result: Any? = null
    @JvmField public var label: Int = 0
    @JvmField public var `L$0`: Any? = null
    @JvmField public var `L$1`: Any? = null
    @JvmField public var `L$2`: Any? = null
    @JvmField public var `L$3`: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit tells emit that this is a resumption and not a fresh call.
        label = label or Int.MIN_VALUE
        // The suspending call receives this continuation as its last argument
        return (collector::emit as (Any?, Continuation<Any?>) -> Any?).invoke(null, this)
    }
}
