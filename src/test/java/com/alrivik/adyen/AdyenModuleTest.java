/*
 * Robolectric checks that drive AdyenModule's native methods by typing lines into the JsHarness
 * console, against the terminal served by AdyenTerminalStandIn on the loopback port. Each test
 * first runs init, which must resolve ok. It then sends payments, refunds, reversals, aborts,
 * diagnosis or print requests, and walks the nested SaleToPOIResponse JSON with json and at. call
 * prefixes the module name and unquotes a resolve line, while reject lines come back unchanged.
 * The abort test starts a payment without waiting, polls diagnosis until the terminal is busy,
 * then aborts and waits for the payment's own resolve line.
 */
package com.alrivik.adyen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrivik.posRn.JsHarness;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stubs.AdyenTerminalStandIn;

/** AdyenModule's jobs through the JS console against the terminal stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AdyenModuleTest {
    /**
     * The address is wrapped in quotes so the console reads it as one string argument.
     */
    private static final String TERMINAL = "\"127.0.0.1:" + AdyenTerminalStandIn.PORT + "\"";
    private final JsHarness js = new JsHarness();

    @Test
    public void initResolvesOkAndAFailedInitIsRecorded() throws Exception {
        assertEquals("ok", call("initAdyen 1 " + TERMINAL + " \"P400-1\" \"POS-1\" \"standin-key\" \"standin-passphrase\" 10000"));

        // With 2 in place of 1, init looks for the live root certificate and fails. That failure
        // must then be the newest error, with operation Init.
        String live = call("initAdyen 2 " + TERMINAL + " \"P400-1\" \"POS-1\" \"standin-key\" \"standin-passphrase\" 10000");
        assertTrue(live, live.contains("adyen-terminalfleet-live.crt")); // no live root certificate is shipped
        assertEquals("Init", errors().get(0).getAsJsonObject().get("operation").getAsString());
    }

    @Test
    public void paymentsAndRefundCarryTheirAmounts() throws Exception {
        init("standin-passphrase");
        // The module resolves the terminal's whole response as a JSON string, which json parses
        // before descending to PaymentResponse.
        JsonObject paid = json(call("sendPaymentRequest 10.1 \"EUR\""), "SaleToPOIResponse", "PaymentResponse");
        // With the trailing true, the terminal adds a 2.00 tip to the 20.0 requested, so
        // AuthorizedAmount is 22.00.
        JsonObject amounts = json(call("sendPaymentRequestWithOptions 20.0 \"EUR\" true"), "SaleToPOIResponse", "PaymentResponse", "PaymentResult", "AmountsResp");
        JsonObject refunded = json(call("sendRefundRequest 5.5 \"EUR\""), "SaleToPOIResponse", "PaymentResponse", "PaymentResult");

        assertEquals("Success", at(paid, "Response", "Result").getAsString());
        // BigDecimal.equals also compares scale, so 10.1 must come back exactly as sent, not as
        // 10.10.
        assertEquals(new BigDecimal("10.1"), at(paid, "PaymentResult", "AmountsResp", "AuthorizedAmount").getAsBigDecimal());
        // compareTo is used where trailing zeros may differ, since only the numeric value is
        // fixed.
        assertEquals(0, new BigDecimal("2.00").compareTo(amounts.get("TipAmount").getAsBigDecimal()));
        assertEquals(0, new BigDecimal("22.00").compareTo(amounts.get("AuthorizedAmount").getAsBigDecimal()));
        assertEquals("Refund", refunded.get("PaymentType").getAsString());
        assertEquals(new BigDecimal("5.5"), at(refunded, "AmountsResp", "AuthorizedAmount").getAsBigDecimal());
    }

    @Test
    public void reversalsTakeBackAtMostWhatWasPaid() throws Exception {
        init("standin-passphrase");
        JsonObject paid = json(call("sendPaymentRequest 30.0 \"EUR\""), "SaleToPOIResponse", "PaymentResponse");
        // The reversal commands take the POI transaction ID and then the sale transaction ID, both
        // quoted and both taken from the payment response.
        String ids = " \"" + at(paid, "POIData", "POITransactionID", "TransactionID").getAsString()
                + "\" \"" + at(paid, "SaleData", "SaleTransactionID", "TransactionID").getAsString() + "\"";

        JsonObject reversed = json(call("sendPartialReversalRequest" + ids + " \"MerchantCancel\" 10.0 \"EUR\""), "SaleToPOIResponse", "ReversalResponse");
        assertEquals("Success", at(reversed, "Response", "Result").getAsString());
        // A 10.0 partial reversal of the 30.0 payment is echoed as 10.00.
        assertEquals(new BigDecimal("10.00"), reversed.get("ReversedAmount").getAsBigDecimal());
        // After 10.0 has been reversed, 25.0 would exceed the 30.0 paid, so the terminal answers
        // NotAllowed.
        JsonObject tooMuch = json(call("sendPartialReversalRequest" + ids + " \"MerchantCancel\" 25.0 \"EUR\""), "SaleToPOIResponse", "ReversalResponse");
        assertEquals("NotAllowed", at(tooMuch, "Response", "ErrorCondition").getAsString());
        JsonObject rest = json(call("sendReversalRequest" + ids + " \"CustCancel\""), "SaleToPOIResponse", "ReversalResponse");
        // A full reversal then takes back the remaining 20 (30 − 10), compared by value.
        assertEquals(0, new BigDecimal("20").compareTo(rest.get("ReversedAmount").getAsBigDecimal()));
    }

    @Test
    public void abortsEndTheRunningPayment() throws Exception {
        init("standin-passphrase");
        // The module instance is needed to read the service ID of the payment in flight.
        AdyenModule module = (AdyenModule) js.instance.getNativeModules().get("AdyenModule");
        // With no payment running, the abort resolves with a null serviceId and no response field.
        assertEquals("{\"serviceId\":null}", call("sendAbortRunningPaymentRequest \"MerchantAbort\""));

        // handle starts the payment without waiting for it to settle, so its promise is still open
        // while the abort runs.
        js.console.handle("AdyenModule.sendPaymentRequest 12.34 \"EUR\"");
        awaitTerminalBusy();
        String serviceId = module.runningPaymentServiceId();
        // from records the output size, so await only finds the payment's resolve line written
        // after the abort.
        int from = js.output.size();
        assertEquals("{\"serviceId\":\"" + serviceId + "\",\"response\":null}",
                decode(js.call("AdyenModule.sendAbortRunningPaymentRequest \"MerchantAbort\"", "resolve \"{\\\"serviceId")));
        // The aborted payment still resolves, with ErrorCondition Aborted.
        assertEquals("Aborted", at(json(decode(js.await(from, PAYMENT)), "SaleToPOIResponse", "PaymentResponse"), "Response", "ErrorCondition").getAsString());

        js.console.handle("AdyenModule.sendPaymentRequest 12.34 \"EUR\"");
        awaitTerminalBusy();
        from = js.output.size();
        // sendAbortRequest names the service ID and category directly and resolves null. The
        // reason reaches the payment response as abortReason=CustomerAbort.
        assertEquals("null", decode(js.call("AdyenModule.sendAbortRequest \"" + module.runningPaymentServiceId() + "\" \"Payment\" \"CustomerAbort\"", "resolve \"null")));
        JsonObject response = json(decode(js.await(from, PAYMENT)), "SaleToPOIResponse", "PaymentResponse", "Response");
        assertEquals("abortReason=CustomerAbort", response.get("AdditionalResponse").getAsString());
    }

    @Test
    public void diagnosisReportsTerminalAndHost() throws Exception {
        init("standin-passphrase");
        JsonObject response = json(call("sendDiagnosisRequest"), "SaleToPOIResponse", "DiagnosisResponse");
        assertEquals("Success", at(response, "Response", "Result").getAsString());
        assertEquals("OK", at(response, "POIStatus", "GlobalStatus").getAsString());
        // HostStatus is an array, and its first host must be reported reachable.
        assertTrue(response.getAsJsonArray("HostStatus").get(0).getAsJsonObject().get("IsReachableFlag").getAsBoolean());
    }

    @Test
    public void printSendsTheDecodedXhtml() throws Exception {
        init("standin-passphrase");
        String xhtml = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Receipt</p></body></html>";
        // The receipt goes in as a base64 data URI of XHTML.
        JsonObject response = json(call("sendPrintRequest \"data:application/xhtml+xml;base64,"
                + Base64.getEncoder().encodeToString(xhtml.getBytes(StandardCharsets.UTF_8)) + "\""), "SaleToPOIResponse", "PrintResponse");
        assertEquals("Success", at(response, "Response", "Result").getAsString());
        assertEquals("Document", response.get("DocumentQualifier").getAsString());
        // Text that is not valid base64 rejects with the code Print Error.
        String broken = call("sendPrintRequest \"not base64 %%\"");
        assertTrue(broken, broken.startsWith("reject Print Error"));
    }

    @Test
    public void aPaymentRefusedForAWrongPassphraseIsListedInTheErrors() throws Exception {
        // The terminal does not share this passphrase, so it cannot verify the HMAC of the
        // request.
        init("wrong-passphrase");
        String pay = call("sendPaymentRequest 12.34 \"EUR\"");
        assertTrue(pay, pay.startsWith("reject Payment Error") && pay.contains("HMAC"));

        JsonObject error = errors().get(0).getAsJsonObject();
        assertEquals("Payment", error.get("operation").getAsString());
        // The error entry keeps the HTTP status as a string and the terminal's body under
        // response.
        assertEquals("400", error.get("httpStatus").getAsString());
        assertTrue(error.get("response").getAsString().contains("cannot open the request"));
    }

    /**
     * This prefix matches a resolve line whose string begins with a SaleToPOIResponse object. It
     * is used for both payment and diagnosis outcomes.
     */
    private static final String PAYMENT = "resolve \"{\\\"SaleToPOIResponse";

    private void init(String passphrase) {
        assertEquals("ok", call("initAdyen 1 " + TERMINAL + " \"P400-1\" \"POS-1\" \"standin-key\" \"" + passphrase + "\" 10000"));
    }

    private com.google.gson.JsonArray errors() {
        return JsonParser.parseString(call("getAdyenErrors")).getAsJsonObject().getAsJsonArray("errors");
    }

    /** Polls the terminal's diagnosis until it reports the payment running. */
    private void awaitTerminalBusy() throws Exception {
        // There are up to 100 polls, 20 ms apart (about two seconds), before the test fails.
        for (int i = 0; i < 100; i++) {
            String diagnosis = decode(js.call("AdyenModule.sendDiagnosisRequest", PAYMENT));
            if ("Busy".equals(at(json(diagnosis, "SaleToPOIResponse", "DiagnosisResponse"), "POIStatus", "GlobalStatus").getAsString())) return;
            Thread.sleep(20);
        }
        throw new AssertionError("the payment never reached the terminal");
    }

    /** Calls an AdyenModule method on the console: the resolved string, or "reject <code> <message>". */
    private String call(String line) {
        // The prefix re matches both resolve and reject lines, so either outcome ends the call.
        return decode(js.call("AdyenModule." + line, "re"));
    }

    private static String decode(String line) {
        // After the 8 characters of "resolve " comes a JSON-quoted string, which is unquoted.
        // Other lines are returned unchanged.
        return line.startsWith("resolve ") ? JsonParser.parseString(line.substring(8)).getAsString() : line;
    }

    private static JsonObject json(String text, String... path) {
        return at(JsonParser.parseString(text).getAsJsonObject(), path).getAsJsonObject();
    }

    private static JsonElement at(JsonObject object, String... path) {
        JsonElement element = object;
        // Each name steps one level down. A missing name yields null, and the next step then
        // throws.
        for (String name : path) element = element.getAsJsonObject().get(name);
        return element;
    }
}
