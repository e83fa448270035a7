/*
 * Continuation frame for a suspend method of DataProcessor. value, state and input keep data
 * across suspensions, and label marks where the external invokeSuspend resumes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.common

import ipp_pc.Loader
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ProcessorContinuation(
    @JvmField val processor: DataProcessor,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    @JvmField
    var value: Any? = null
    @JvmField
    var state: Any? = null
    @JvmField
    var input: Any? = null
    @JvmField
    var label: Int = 0

    public external override fun invokeSuspend(result: Result<Any?>): Any?

    companion object {
        init {
            // Runs at class initialisation, before invokeSuspend is called.
            Loader.l(1528467082)
        }
    }
}
