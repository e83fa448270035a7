package com.alrivik.adyen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.AdyenTerminalStandIn;
import stubs.StandIns;

/** AdyenModule's jobs against the terminal stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdyenModuleTest {
    private static final String TERMINAL = "127.0.0.1:" + AdyenTerminalStandIn.PORT;
    private AdyenModule module;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        StandIns.startAll(app);
        module = new AdyenModule(new ReactApplicationContext(app));
    }

    @Test
    public void initResolvesOkAndAFailedInitIsRecorded() throws Exception {
        Answer ok = new Answer();
        module.initAdyen(1, TERMINAL, "P400-1", "POS-1", "standin-key", "standin-passphrase", 10000, ok);
        assertEquals("ok", ok.get());

        Answer live = new Answer(); // no live root certificate is shipped
        module.initAdyen(2, TERMINAL, "P400-1", "POS-1", "standin-key", "standin-passphrase", 10000, live);
        assertTrue(live.get(), live.get().contains("adyen-terminalfleet-live.crt"));
        assertEquals("Init", errors().get(0).getAsJsonObject().get("operation").getAsString());
    }

    @Test
    public void paymentsAndRefundCarryTheirAmounts() throws Exception {
        init("standin-passphrase");
        Answer pay = new Answer(), tip = new Answer(), refund = new Answer();
        module.sendPaymentRequest(10.1, "EUR", pay);
        module.sendPaymentRequestWithOptions(20.0, "EUR", true, tip);
        module.sendRefundRequest(5.5, "EUR", refund);

        JsonObject paid = pay.json("SaleToPOIResponse", "PaymentResponse");
        assertEquals("Success", at(paid, "Response", "Result").getAsString());
        assertEquals(new BigDecimal("10.1"), at(paid, "PaymentResult", "AmountsResp", "AuthorizedAmount").getAsBigDecimal());
        JsonObject amounts = tip.json("SaleToPOIResponse", "PaymentResponse", "PaymentResult", "AmountsResp");
        assertEquals(0, new BigDecimal("2.00").compareTo(amounts.get("TipAmount").getAsBigDecimal()));
        assertEquals(0, new BigDecimal("22.00").compareTo(amounts.get("AuthorizedAmount").getAsBigDecimal()));
        JsonObject refunded = refund.json("SaleToPOIResponse", "PaymentResponse", "PaymentResult");
        assertEquals("Refund", refunded.get("PaymentType").getAsString());
        assertEquals(new BigDecimal("5.5"), at(refunded, "AmountsResp", "AuthorizedAmount").getAsBigDecimal());
    }

    @Test
    public void reversalsTakeBackAtMostWhatWasPaid() throws Exception {
        init("standin-passphrase");
        Answer pay = new Answer();
        module.sendPaymentRequest(30.0, "EUR", pay);
        JsonObject paid = pay.json("SaleToPOIResponse", "PaymentResponse");
        String poiId = at(paid, "POIData", "POITransactionID", "TransactionID").getAsString();
        String saleId = at(paid, "SaleData", "SaleTransactionID", "TransactionID").getAsString();

        Answer part = new Answer(), tooMuch = new Answer(), rest = new Answer();
        module.sendPartialReversalRequest(poiId, saleId, "MerchantCancel", 10.0, "EUR", part);
        JsonObject reversed = part.json("SaleToPOIResponse", "ReversalResponse");
        assertEquals("Success", at(reversed, "Response", "Result").getAsString());
        assertEquals(new BigDecimal("10.00"), reversed.get("ReversedAmount").getAsBigDecimal());
        module.sendPartialReversalRequest(poiId, saleId, "MerchantCancel", 25.0, "EUR", tooMuch);
        assertEquals("NotAllowed", at(tooMuch.json("SaleToPOIResponse", "ReversalResponse"), "Response", "ErrorCondition").getAsString());
        module.sendReversalRequest(poiId, saleId, "CustCancel", rest);
        assertEquals(0, new BigDecimal("20").compareTo(rest.json("SaleToPOIResponse", "ReversalResponse").get("ReversedAmount").getAsBigDecimal()));
    }

    @Test
    public void abortsEndTheRunningPayment() throws Exception {
        init("standin-passphrase");
        Answer idle = new Answer();
        module.sendAbortRunningPaymentRequest("MerchantAbort", idle);
        assertEquals("{\"serviceId\":null}", idle.get());

        Answer first = new Answer(), abortRunning = new Answer();
        module.sendPaymentRequest(12.34, "EUR", first);
        awaitTerminalBusy();
        String serviceId = module.runningPaymentServiceId();
        module.sendAbortRunningPaymentRequest("MerchantAbort", abortRunning);
        assertEquals("{\"serviceId\":\"" + serviceId + "\",\"response\":null}", abortRunning.get());
        assertEquals("Aborted", at(first.json("SaleToPOIResponse", "PaymentResponse"), "Response", "ErrorCondition").getAsString());

        Answer second = new Answer(), abort = new Answer();
        module.sendPaymentRequest(12.34, "EUR", second);
        awaitTerminalBusy();
        module.sendAbortRequest(module.runningPaymentServiceId(), "Payment", "CustomerAbort", abort);
        assertEquals("null", abort.get());
        JsonObject response = second.json("SaleToPOIResponse", "PaymentResponse", "Response");
        assertEquals("abortReason=CustomerAbort", response.get("AdditionalResponse").getAsString());
    }

    @Test
    public void diagnosisReportsTerminalAndHost() throws Exception {
        init("standin-passphrase");
        Answer diagnosis = new Answer();
        module.sendDiagnosisRequest(diagnosis);
        JsonObject response = diagnosis.json("SaleToPOIResponse", "DiagnosisResponse");
        assertEquals("Success", at(response, "Response", "Result").getAsString());
        assertEquals("OK", at(response, "POIStatus", "GlobalStatus").getAsString());
        assertTrue(response.getAsJsonArray("HostStatus").get(0).getAsJsonObject().get("IsReachableFlag").getAsBoolean());
    }

    @Test
    public void printSendsTheDecodedXhtml() throws Exception {
        init("standin-passphrase");
        String xhtml = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Receipt</p></body></html>";
        Answer print = new Answer(), broken = new Answer();
        module.sendPrintRequest("data:application/xhtml+xml;base64,"
                + Base64.getEncoder().encodeToString(xhtml.getBytes(StandardCharsets.UTF_8)), print);
        JsonObject response = print.json("SaleToPOIResponse", "PrintResponse");
        assertEquals("Success", at(response, "Response", "Result").getAsString());
        assertEquals("Document", response.get("DocumentQualifier").getAsString());
        module.sendPrintRequest("not base64 %%", broken);
        assertTrue(broken.get(), broken.get().startsWith("reject Print Error"));
    }

    @Test
    public void aPaymentRefusedForAWrongPassphraseIsListedInTheErrors() throws Exception {
        init("wrong-passphrase");
        Answer pay = new Answer();
        module.sendPaymentRequest(12.34, "EUR", pay);
        assertTrue(pay.get(), pay.get().startsWith("reject Payment Error") && pay.get().contains("HMAC"));

        JsonObject error = errors().get(0).getAsJsonObject();
        assertEquals("Payment", error.get("operation").getAsString());
        assertEquals("400", error.get("httpStatus").getAsString());
        assertTrue(error.get("response").getAsString().contains("cannot open the request"));
    }

    private void init(String passphrase) throws Exception {
        Answer answer = new Answer();
        module.initAdyen(1, TERMINAL, "P400-1", "POS-1", "standin-key", passphrase, 10000, answer);
        assertEquals("ok", answer.get());
    }

    private com.google.gson.JsonArray errors() throws Exception {
        Answer answer = new Answer();
        module.getAdyenErrors(answer);
        return JsonParser.parseString(answer.get()).getAsJsonObject().getAsJsonArray("errors");
    }

    /** Polls the terminal's diagnosis until it reports the payment running. */
    private void awaitTerminalBusy() throws Exception {
        for (int i = 0; i < 100; i++) {
            Answer diagnosis = new Answer();
            module.sendDiagnosisRequest(diagnosis);
            if ("Busy".equals(at(diagnosis.json("SaleToPOIResponse", "DiagnosisResponse"), "POIStatus", "GlobalStatus").getAsString())) return;
            Thread.sleep(20);
        }
        throw new AssertionError("the payment never reached the terminal");
    }

    private static JsonElement at(JsonObject object, String... path) {
        JsonElement element = object;
        for (String name : path) element = element.getAsJsonObject().get(name);
        return element;
    }

    /** The JS side's promise: the resolved value, or "reject <code> <message>". */
    static final class Answer implements Promise {
        private final CompletableFuture<String> result = new CompletableFuture<>();

        String get() throws Exception {
            return result.get(20, TimeUnit.SECONDS);
        }

        JsonObject json(String... path) throws Exception {
            return at(JsonParser.parseString(get()).getAsJsonObject(), path).getAsJsonObject();
        }

        @Override public void resolve(Object value) { result.complete(String.valueOf(value)); }
        @Override public void reject(String code, String message) { result.complete("reject " + code + " " + message); }
        @Override public void reject(String code, Throwable t) { reject(code, t.getMessage()); }
        @Override public void reject(String code, String message, Throwable t) { reject(code, message); }
        @Override public void reject(Throwable t) { reject(t.getMessage()); }
        @Override public void reject(String message) { result.complete("reject " + message); }
    }
}
