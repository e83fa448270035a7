/*
 * Suspension record for a MutexGuard suspend call: the mutex, a key and a value are kept with the
 * state label so they are still available on resumption.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.maa

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

import kotlinx.coroutines.sync.Mutex

internal class MutexUnlockContinuation(
    val owner: MutexGuard,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var value: Any? = null

    var mutex: Mutex? = null

    var key: Any? = null

    var state: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? = TODO()
}
