/*
 * Holds the merchant configuration and payload strings, plus an optional payment interface and
 * receipt configuration, for an internal transaction request.
 */
package com.adyen.ipp.api.internal.payment.model

internal data class TransactionRequest(
    val merchantConfiguration: String,
    val payload: String,
    val paymentInterface: PaymentInterface? = null,
    val receiptConfiguration: String? = null,
)
