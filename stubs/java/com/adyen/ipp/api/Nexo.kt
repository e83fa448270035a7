// Stand-in for the Adyen Tap to Pay SDK (private, runs on the phone's NFC; not served): the nexo
// messages the SDK's terminal side reads and answers. The card tap itself is the device's part: a
// payment of a positive amount is approved as a contactless card payment.
package com.adyen.ipp.api

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal object Nexo {
    /** POI transaction id -> AmountsResp of each approved payment not yet reversed. */
    private val approved = ConcurrentHashMap<String, JSONObject>()

    /** Parses a SaleToPOIRequest that carries the given body (PaymentRequest, ReversalRequest...). */
    fun request(nexoRequest: String, body: String): Result<JSONObject> = runCatching {
        val request = JSONObject(nexoRequest).getJSONObject("SaleToPOIRequest")
        request.getJSONObject("MessageHeader")
        require(request.has(body)) { "Not a nexo $body" }
        request
    }

    fun payment(request: JSONObject): JSONObject {
        val amounts = request.getJSONObject("PaymentRequest").optJSONObject("PaymentTransaction")
            ?.optJSONObject("AmountsReq")
        val amount = amounts?.optDouble("RequestedAmount", Double.NaN) ?: Double.NaN
        val body = JSONObject()
            .put("SaleData", request.getJSONObject("PaymentRequest").optJSONObject("SaleData") ?: JSONObject())
        if (!(amount > 0) || amounts!!.optString("Currency").isEmpty()) {
            body.put("Response", failure("MessageFormat", "AmountsReq needs a positive RequestedAmount and a Currency"))
        } else {
            val id = transactionId()
            val amountsResp = JSONObject().put("Currency", amounts.getString("Currency")).put("AuthorizedAmount", amount)
            approved[id] = amountsResp
            body.put("Response", JSONObject().put("Result", "Success"))
                .put("POIData", poiData(id))
                .put("PaymentResult", JSONObject()
                    .put("PaymentType", "Normal")
                    .put("AmountsResp", amountsResp)
                    .put("PaymentInstrumentData", JSONObject()
                        .put("PaymentInstrumentType", "Card")
                        .put("CardData", JSONObject().put("EntryMode", JSONArray().put("Contactless")))))
        }
        return response(request, "PaymentResponse", body)
    }

    fun reversal(request: JSONObject): JSONObject {
        val original = request.getJSONObject("ReversalRequest").optJSONObject("OriginalPOITransaction") ?: JSONObject()
        val id = original.optJSONObject("POITransactionID")?.optString("TransactionID").orEmpty()
        // In this stub, the approved payments live only in this object's memory, so a reversal
        // finds only a payment approved since the process started and not yet reversed. Any other
        // transaction ID, or a second reversal of the same one, answers NotFound. Adyen's
        // platform, not the phone, holds the payments that its SDK reverses.
        val amounts = approved.remove(id)
        val body = JSONObject().put("OriginalPOITransaction", original)
        if (amounts == null) {
            body.put("Response", failure("NotFound", "No approved payment $id to reverse"))
        } else {
            body.put("Response", JSONObject().put("Result", "Success"))
                .put("POIData", poiData(transactionId()))
                .put("ReversedAmount", amounts.getDouble("AuthorizedAmount"))
        }
        return response(request, "ReversalResponse", body)
    }

    fun diagnosis(request: JSONObject, communicationOk: Boolean): JSONObject =
        response(request, "DiagnosisResponse", JSONObject()
            .put("Response", JSONObject().put("Result", "Success"))
            .put("POIStatus", JSONObject().put("GlobalStatus", "OK").put("CommunicationOKFlag", communicationOk)))

    fun succeeded(response: JSONObject, body: String): Boolean =
        response.getJSONObject("SaleToPOIResponse").getJSONObject(body)
            .getJSONObject("Response").getString("Result") == "Success"

    private fun response(request: JSONObject, name: String, body: JSONObject): JSONObject {
        val header = JSONObject(request.getJSONObject("MessageHeader").toString()).put("MessageType", "Response")
        return JSONObject().put("SaleToPOIResponse", JSONObject().put("MessageHeader", header).put(name, body))
    }

    private fun failure(condition: String, text: String) =
        JSONObject().put("Result", "Failure").put("ErrorCondition", condition).put("AdditionalResponse", text)

    private fun poiData(id: String) = JSONObject()
        .put("POITransactionID", JSONObject().put("TransactionID", id).put("TimeStamp", now()))

    private fun transactionId() = UUID.randomUUID().toString().replace("-", "").take(16).uppercase()

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
}
