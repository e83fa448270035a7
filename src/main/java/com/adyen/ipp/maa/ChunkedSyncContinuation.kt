/*
 * Suspension record for a ChunkedSyncSource suspend call: state marks the resume point and result
 * holds the value handed back on resume. First through fourth hold locals needed after each
 * suspension.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.maa

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ChunkedSyncContinuation(
    val owner: ChunkedSyncSource,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null

    var state: Int = 0

    var first: Any? = null

    var second: Any? = null

    var third: Any? = null

    var fourth: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? = TODO()
}
