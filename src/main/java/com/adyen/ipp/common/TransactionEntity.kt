/*
 * Immutable value pairing a UUID and an Instant with a transaction and its signature, compared on
 * all four fields.
 */
package com.adyen.ipp.common

import java.time.Instant
import java.util.UUID

internal data class TransactionEntity(
    val uid: UUID,
    val timestamp: Instant,
    val transaction: String,
    val signature: String,
)
