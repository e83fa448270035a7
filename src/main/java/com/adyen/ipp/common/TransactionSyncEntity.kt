/*
 * Immutable record of one transaction's sync state, its attempt count, and the time and error of
 * its latest attempt.
 */
package com.adyen.ipp.common

import java.time.Instant
import java.util.UUID

data class TransactionSyncEntity(
  val transactionUid: UUID,
  val timestamp: Instant,
  val state: TransactionSyncState,
  val attempts: Int,
  val lastAttemptTimestamp: Instant,
  val lastAttemptError: String?
)
