/*
 * A hand-built coroutine continuation for the test state machine. Its resume step, invokeSuspend,
 * runs in a native library that is loaded and registered once, when the class is first
 * initialised. eventClass, result and label are mutable fields kept on the continuation between
 * suspensions. The suppressions allow it to extend ContinuationImpl, which is internal to the
 * Kotlin standard library.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.core

import com.adyen.ipp.core.api.machine.AdyenEvent
import com.adyen.ipp.core.machine.test.TestAdyenStateMachine
import ipp_c.Loader
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.reflect.KClass

internal class StateMachineContinuation<Event : AdyenEvent>(
    private val machine: TestAdyenStateMachine,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var eventClass: KClass<*>? = null
    var result: Any? = null
    var label = 0

    companion object {
        // The resume logic lives in the native library, which must be registered before first use.
        init {
            System.loadLibrary("ipp_c")
            Loader.l(1214411705)
        }
    }

    /**
     * By the coroutine contract, this returns either the final value or the suspension marker when
     * the machine must wait again.
     */
    external override fun invokeSuspend(result: Result<Any?>): Any?
}
