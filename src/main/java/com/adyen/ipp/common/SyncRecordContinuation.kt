/*
 * Saved state for a suspended TransactionSyncManager.getSyncRecord call. When it resumes, it
 * stores the incoming value, flags the label, and calls getSyncRecord again with itself as the
 * continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.adyen.ipp.common

import com.adyen.ipp.api.internal.payment.sync.TransactionSyncManager

import java.util.UUID

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation state used when TransactionSyncManager.getSyncRecord suspends
class SyncRecordContinuation(val syncManager: TransactionSyncManager, continuation: Continuation<Any?>?) : ContinuationImpl(continuation) {
    /**
     * These fields hold values between a suspension and its resume.
     */
    var syncRecordId: UUID? = null
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Stores the resumed value raw, whether it is a success or a failure, for getSyncRecord to
        // read.
        this.result = result.value
        // Sign bit marks a resumed call so getSyncRecord reuses this continuation
        label = label or Integer.MIN_VALUE
        return syncManager.getSyncRecord(null, this)
    }
}
