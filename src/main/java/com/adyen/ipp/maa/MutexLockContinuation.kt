/*
 * Suspension record for a SuspendCheckRunner call that involves a Mutex: the mutex, a carried
 * value and the state label persist until the call resumes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.maa

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

import kotlinx.coroutines.sync.Mutex

internal class MutexLockContinuation(
    val owner: SuspendCheckRunner,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var mutex: Mutex? = null

    var value: Any? = null

    var state: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? = TODO()
}
