/*
 * Robolectric checks that drive AdyenTapToPayModule through JsHarness console lines, with merchant
 * authentication served by TapToPayAuthBackend. configure stores the backend URL, merchant
 * account, store and sandbox flag in AdyenMerchantAuthenticationService's static fields.
 * initializeSDK emits initialization-state events and must succeed before payments, reversals and
 * diagnosis can run. Those calls take nexo-style request JSON built by nexo and resolve an object
 * that holds the response as a further JSON string. The last test steps the main looper by hand:
 * it settles a payment through handlePaymentResult and shows that a result arriving with no
 * pending promise produces no output.
 */
package com.alrivik.adyentaptopay

import android.os.Looper
import com.alrivik.posRn.JsHarness
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.TapToPayAuthBackend

/** The Tap to Pay jobs through the app's start (MainActivity registers the payment launcher) and the JS console. */
@RunWith(RobolectricTestRunner::class)
class AdyenTapToPayModuleTest {
    /**
     * The service's URL and account are static and outlive a test. They are emptied before the
     * harness starts so an earlier configure cannot reach this test.
     */
    private val js = run {
        AdyenMerchantAuthenticationService.backendUrl = ""
        AdyenMerchantAuthenticationService.merchantAccount = ""
        JsHarness()
    }
    /**
     * The filter is recomputed on each read, so it includes output added since the last access.
     */
    private val events get() = js.output.filter { it.startsWith("event ") }

    @After
    fun tearDown() {
        js.instance.getNativeModules()["AdyenTapToPayModule"]!!.invalidate()
    }

    private fun call(line: String): String = js.call("AdyenTapToPayModule.$line", "re")

    /**
     * Only the URL and account vary between calls. storeId is Store1 and isSandbox is true in
     * every config.
     */
    private fun config(backendUrl: String, merchantAccount: String) =
        """{"backendUrl":"$backendUrl","merchantAccount":"$merchantAccount","storeId":"Store1","isSandbox":true}"""

    private fun initialize() {
        assertEquals("resolve true", call("configure " + config(TapToPayAuthBackend.URL, "PosMerchant")))
        assertEquals("resolve true", call("initializeSDK"))
    }

    /**
     * MessageCategory is the body name without its Request suffix: PaymentRequest gives Payment,
     * and DiagnosisRequest gives Diagnosis.
     */
    private fun nexo(body: String, content: String) = """{"SaleToPOIRequest":{"MessageHeader":{"ProtocolVersion":"3.0",
        "MessageClass":"Service","MessageCategory":"${body.removeSuffix("Request")}","MessageType":"Request",
        "ServiceID":"0207111104","SaleID":"POS1","POIID":"T2P-1"},"$body":$content}}"""

    private val payment = nexo("PaymentRequest", """{"SaleData":{"SaleTransactionID":{"TransactionID":"27908",
        "TimeStamp":"2025-01-01T10:00:00Z"}},"PaymentTransaction":{"AmountsReq":{"Currency":"EUR","RequestedAmount":12.5}}}""")

    private fun resolved(settled: String) = JSONObject(settled.removePrefix("resolve "))

    @Test
    fun configureAndGetConfiguration() {
        // An empty merchantAccount rejects with CONFIG_ERROR, and the next check shows nothing was
        // stored.
        assertEquals("reject CONFIG_ERROR Missing required configuration parameters: backendUrl, merchantAccount are required",
            call("configure " + config(TapToPayAuthBackend.URL, "")))
        assertEquals("", AdyenMerchantAuthenticationService.backendUrl)

        assertEquals("resolve true", call("configure " + config(TapToPayAuthBackend.URL, "PosMerchant")))
        val configuration = resolved(call("getConfiguration"))
        assertEquals(TapToPayAuthBackend.URL, configuration.getString("backendUrl"))
        assertEquals("Store1", configuration.getString("storeId"))
        assertTrue(configuration.getBoolean("isConfigured"))
        // A successful configure copies its values into the authentication service's fields.
        assertEquals(TapToPayAuthBackend.URL, AdyenMerchantAuthenticationService.backendUrl)
        assertEquals("PosMerchant", AdyenMerchantAuthenticationService.merchantAccount)
        assertEquals("Store1", AdyenMerchantAuthenticationService.storeId)
        assertTrue(AdyenMerchantAuthenticationService.isSandbox)
    }

    @Test
    fun initializeSdkThenSessionJobs() {
        initialize()
        val states = events.filter { it.startsWith("event AdyenTapToPayInitializationState") }
        // The first state event must be awaiting and the last initialized; events in between are
        // not checked.
        assertTrue(states.toString(), states.first().contains("\"state\":\"awaiting\""))
        assertTrue(states.toString(), states.last().contains("\"state\":\"initialized\""))
        assertEquals("resolve true", call("isSDKReady"))
        val id = call("getInstallationId")
        // The installation ID is 36 lowercase hex-and-dash characters, and a second call returns
        // the same value.
        assertTrue(id, id.matches(Regex("resolve \"[0-9a-f-]{36}\"")))
        assertEquals(id, call("getInstallationId"))
        assertEquals("resolve true", call("clearSession"))
        // warm-up sets a new session up through the merchant backend
        assertEquals("resolve true", call("warmUp"))
    }

    private fun pay(): JSONObject {
        // The nexo JSON is quoted into a single string argument, followed by a literal null.
        val settled = resolved(call("performPayment ${JSONObject.quote(payment)} null"))
        assertTrue(settled.getBoolean("success"))
        // transactionResponse is itself a JSON string, so it is parsed a second time.
        return JSONObject(settled.getString("transactionResponse")).getJSONObject("SaleToPOIResponse")
    }

    @Test
    fun performPaymentEmitsResultAndResolves() {
        initialize()
        val response = pay().getJSONObject("PaymentResponse")
        assertEquals("Success", response.getJSONObject("Response").getString("Result"))
        // A delta of 0.0 demands an exact double match, which 12.5 allows because it is exactly
        // representable in binary.
        assertEquals(12.5, response.getJSONObject("PaymentResult").getJSONObject("AmountsResp").getDouble("AuthorizedAmount"), 0.0)
        // single requires exactly one payment-result event for the one payment made.
        val event = events.single { it.startsWith("event AdyenTapToPayPaymentResult") }
        assertTrue(event, event.contains("\"success\":true") && event.contains("AuthorizedAmount"))
    }

    @Test
    fun performReversalOfAPayment() {
        initialize()
        // The POITransactionID object is embedded unchanged as the reversal's
        // OriginalPOITransaction.
        val id = pay().getJSONObject("PaymentResponse").getJSONObject("POIData").getJSONObject("POITransactionID")
        val reversal = nexo("ReversalRequest", """{"OriginalPOITransaction":{"POITransactionID":$id},"ReversalReason":"MerchantCancel"}""")
        val settled = resolved(call("performReversal ${JSONObject.quote(reversal)}"))
        assertTrue(settled.getBoolean("success"))
        val response = JSONObject(settled.getString("transactionResponse")).getJSONObject("SaleToPOIResponse")
        // The reversal takes back the whole 12.5 paid.
        assertEquals(12.5, response.getJSONObject("ReversalResponse").getDouble("ReversedAmount"), 0.0)
    }

    @Test
    fun performDiagnosis() {
        initialize()
        val settled = resolved(call("performDiagnosis " + JSONObject.quote(nexo("DiagnosisRequest", """{"HostDiagnosisFlag":true}"""))))
        val response = JSONObject(settled.getString("diagnosisResponse")).getJSONObject("SaleToPOIResponse")
        assertEquals("Success", response.getJSONObject("DiagnosisResponse").getJSONObject("Response").getString("Result"))
    }

    @Test
    fun paymentBeforeInitAndInitWithoutBackendReject() {
        // A payment before initializeSDK rejects with NOT_INITIALIZED.
        assertEquals("reject NOT_INITIALIZED SDK is not initialized. Call initializeSDK first.",
            call("performPayment ${JSONObject.quote(payment)} null"))
        // No configure has run and the static fields were emptied, so initialization rejects with
        // INIT_ERROR and the last event reports the failed state.
        val init = call("initializeSDK")
        assertTrue(init, init.startsWith("reject INIT_ERROR Initialization failed: "))
        assertTrue(events.toString(), events.last().contains("\"state\":\"failed\""))
        assertEquals("resolve false", call("isSDKReady"))
    }

    @Test
    fun handlePaymentResultBranches() {
        initialize()
        // Only the payment's own step runs on the main looper: the launcher's result, which the
        // activity's registry posts after it, waits there and the promise stays pending.
        val from = js.output.size
        // Output lines starting with re since from are the promise settlements, either resolve or
        // reject.
        val settled = { js.output.subList(from, js.output.size).filter { it.startsWith("re") } }
        // handle's future is awaited, yet the payment's promise is still unsettled afterwards, as
        // the emptiness check below shows.
        js.console.handle("AdyenTapToPayModule.performPayment ${JSONObject.quote(payment)} null").get()
        // Tasks posted before it may be ahead of the step in the queue; the step logs its start.
        while (ShadowLog.getLogsForTag("AdyenTapToPayModule").none { it.msg == "Starting payment transaction" }) {
            // Tasks run one at a time, so the launcher's result, posted after the step, is never
            // reached.
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        assertTrue(settled().isEmpty())

        // A failure fed straight into the static handler rejects the pending promise with
        // PAYMENT_ERROR and the exception's message.
        AdyenTapToPayModule.handlePaymentResult(Result.failure(IllegalStateException("Card declined")))
        assertEquals(listOf("reject PAYMENT_ERROR Card declined"), settled())
        // The event carries success false and the error text, with nothing else.
        assertTrue(events.last(), events.last() == "event AdyenTapToPayPaymentResult {\"success\":false,\"error\":\"Card declined\"}")

        // No pending promise: the result that now arrives is dropped.
        val emitted = js.output.size
        // Idling the looper delivers the launcher's queued result. With the promise already
        // settled, it adds no settlement and no output at all.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, settled().size)
        assertEquals(emitted, js.output.size)
    }
}
