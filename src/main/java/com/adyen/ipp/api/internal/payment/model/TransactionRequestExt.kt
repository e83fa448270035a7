/*
 * Reads the payment type from a public transaction request by Base64-decoding its payload to text
 * and parsing that as a Nexo request wrapper.
 */
package com.adyen.ipp.api.internal.payment.model

import com.adyen.ipp.api.payment.PaymentType
import com.adyen.ipp.core.api.ext.asBase64
import com.adyen.ipp.core.api.ext.decodeToString

internal val com.adyen.ipp.api.payment.TransactionRequest.paymentType: PaymentType?
    get() = runCatching {
        payload.asBase64().decodeToString()
            .let {
                NexoSerialization.json.decodeFromString(NexoRequestWrapper.serializer(), it).saleToPOIRequest.paymentRequest
            }?.paymentData?.paymentType
    }.getOrNull()
