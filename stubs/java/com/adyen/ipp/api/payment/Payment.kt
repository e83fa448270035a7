// Stand-in for the Adyen Tap to Pay SDK (private, runs on the phone's NFC; not served): nexo
// payment and reversal requests, the payment interface, and the result handed back to the app.
package com.adyen.ipp.api.payment

import com.adyen.ipp.api.Nexo
import org.json.JSONObject

class TransactionRequest private constructor(val payload: String, internal val nexo: JSONObject) {
    companion object {
        fun create(nexoRequest: String): Result<TransactionRequest> =
            Nexo.request(nexoRequest, "PaymentRequest").map { TransactionRequest(nexoRequest, it) }
    }
}

class TransactionReversalRequest private constructor(internal val nexo: JSONObject) {
    companion object {
        fun createReversal(nexoRequest: String): Result<TransactionReversalRequest> =
            Nexo.request(nexoRequest, "ReversalRequest").map { TransactionReversalRequest(it) }
    }
}

class PaymentInterfaceType private constructor(val name: String) {
    companion object {
        fun createTapToPayType(): PaymentInterfaceType = PaymentInterfaceType("TapToPay")
    }
}

class PaymentInterface internal constructor(val type: PaymentInterfaceType)

/** success: the nexo Response.Result is "Success"; data: the nexo response JSON. */
class PaymentResult(val success: Boolean, val data: String)

/** Receives the outcome of a payment started with performTransaction (a Result<PaymentResult>). */
interface PaymentCallback {
    fun onPaymentFinished(result: Any?)
}
