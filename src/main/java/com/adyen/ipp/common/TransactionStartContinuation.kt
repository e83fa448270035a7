/*
 * Continuation that keeps the saved state of a suspending TransactionStartHandler call in public
 * fields, while resumption itself runs in the external invokeSuspend.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.common

import ipp_pc.Loader
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

public class TransactionStartContinuation(
    private val service: TransactionStartHandler,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    @JvmField public var `L$0`: Any? = null
    @JvmField public var `L$1`: Any? = null
    @JvmField public var result: Any? = null
    @JvmField public var label: Int = 0

    public external override fun invokeSuspend(result: Result<Any?>): Any?

    private companion object {
        init {
            // Runs at class initialization, so it comes before the first invokeSuspend on any
            // instance.
            Loader.l(-22617292)
        }
    }
}
