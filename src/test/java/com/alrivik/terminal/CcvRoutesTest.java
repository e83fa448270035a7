/*
 * Runs each CCV route as a blocking HTTP POST on a worker thread while the test thread keeps
 * idling the Robolectric main looper, because the delegates answer there and their posted work
 * only runs when the test idles it. Answers are parsed as JSON and checked for status, result
 * fields and the receipt text logged under tag "xx". CcvTerminalStandIn.PAYMENT_DELAY_MS is set to
 * 200 before each test and raised to 5000 where a cancel has to arrive while a payment is still
 * waiting.
 */
package com.alrivik.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import com.alrivik.posRn.Http;
import com.alrivik.posRn.JsHarness;

import eu.elnerex.mapi.api.OpiDEService;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.CcvTerminalStandIn;

/** The CCV routes on 5005, through CCVTerminal and OPI-DE to the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CcvRoutesTest {

    /**
     * A cached pool gives each request its own thread, so a payment and the cancel that aborts it
     * can be in flight at the same time.
     */
    private final ExecutorService curl = Executors.newCachedThreadPool();

    @Before
    public void start() {
        new JsHarness();
        // The field is static and two tests raise it to 5000, so it is set back here; otherwise
        // the raised delay would carry into later tests.
        CcvTerminalStandIn.PAYMENT_DELAY_MS = 200;
        // Clears earlier log lines so printed() only sees receipts from this test.
        ShadowLog.clear();
    }

    /** Waits for the request while the main looper (where the delegates answer) runs. */
    private <T> T await(Future<T> call) throws Exception {
        // Idles every 10 ms for up to 30 s. get() then returns the result, or rethrows a worker
        // failure, such as the 200 assertion in post, wrapped in an ExecutionException, so the
        // test fails with that failure.
        long end = System.currentTimeMillis() + 30_000;
        while (!call.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return call.get();
    }

    /** Lets a running flow get on while the main looper runs. */
    private void runMainLooperFor(long millis) throws InterruptedException {
        // Unlike await, there is nothing to wait on: it idles for a fixed time so a payment
        // started on another thread can reach the point where it waits for the card.
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private Future<JSONObject> post(String path, String body) {
        // The cast selects submit(Callable), so the parsed JSONObject comes back through the
        // Future and a failed status assertion on the worker thread comes back through get().
        return curl.submit((Callable<JSONObject>) () -> {
            Http r = Http.post(path, body);
            assertEquals(r.body, 200, r.code);
            return new JSONObject(r.body);
        });
    }

    private String printed() {
        // Joins every log line under tag xx with newlines, so one contains check can span several
        // receipt lines.
        return ShadowLog.getLogsForTag("xx").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void paymentIsApprovedWithTheTerminalsResultAndReceipt() throws Exception {
        JSONObject answer = await(post("/ccv-payment", "{\"amount\":12.34,\"currency\":\"EUR\"}"));
        assertEquals(answer.toString(), "SUCCESS", answer.getString("status"));
        JSONObject result = answer.getJSONObject("result");
        // The amount comes back as a double, so it is compared with a 0.001 tolerance.
        assertEquals(12.34, result.getJSONObject("amount").getDouble("value"), 0.001);
        // Only the approval code's length, 6 characters, is checked, not its value.
        assertEquals(6, result.getString("approvalCode").length());
        assertEquals(CcvTerminalStandIn.TERMINAL_ID, result.getString("terminalId"));
        // the receipt lines pass through OutputFormatter
        assertTrue(printed(), printed().contains("CUSTOMER COPY") && printed().contains("PAYMENT 12.34 EUR"));
    }

    @Test
    public void refundIsApproved() throws Exception {
        // The amount is sent as the integer 5, and the receipt is expected to show it as 5.00 EUR.
        JSONObject answer = await(post("/ccv-refund", "{\"amount\":5,\"currency\":\"EUR\"}"));
        assertEquals(answer.toString(), "SUCCESS", answer.getString("status"));
        assertTrue(printed(), printed().contains("REFUND 5.00 EUR"));
    }

    @Test
    public void declinedPaymentAnswersFailureWithItsReason() throws Exception {
        // With 12.66 the answer is FAILURE with a fixed reason, and the result's errorText
        // contains the decimals .66.
        JSONObject answer = await(post("/ccv-payment", "{\"amount\":12.66,\"currency\":\"EUR\"}"));
        assertEquals("FAILURE", answer.getString("status"));
        assertEquals("The payment was not approved", answer.getString("failureReason"));
        assertEquals("Failure", answer.getJSONObject("result").getString("state"));
        assertTrue(answer.toString(), answer.getJSONObject("result").getString("errorText").contains(".66"));
    }

    @Test
    public void statusAnswersTheTerminal() throws Exception {
        JSONObject answer = await(post("/ccv-status", null));
        assertEquals(answer.toString(), "SUCCESS", answer.getString("status"));
        assertEquals(CcvTerminalStandIn.TERMINAL_ID, answer.getJSONObject("result").getString("terminalId"));
    }

    @Test
    public void cancelAbortsAWaitingPayment() throws Exception {
        // Raised so the payment is still waiting for the card when the cancel arrives about 800 ms
        // later.
        CcvTerminalStandIn.PAYMENT_DELAY_MS = 5000;
        Future<JSONObject> payment = post("/ccv-payment", "{\"amount\":20,\"currency\":\"EUR\"}");
        // the payment is running and waits for the card
        runMainLooperFor(800);
        // The cancel runs on a second pool thread while the payment's request is still open.
        JSONObject cancel = await(post("/ccv-cancel", null));
        assertEquals(cancel.toString(), "SUCCESS", cancel.getString("status"));
        JSONObject aborted = await(payment);
        assertEquals("FAILURE", aborted.getString("status"));
        // The aborted payment reports the state Aborted, not Failure.
        assertEquals("Aborted", aborted.getJSONObject("result").getString("state"));
    }

    @Test
    public void cancelAbortsAPaymentAfterACardRead() throws Exception {
        CcvTerminalStandIn.PAYMENT_DELAY_MS = 5000;
        CompletableFuture<Object> paid = new CompletableFuture<>();
        new OpiDEService().paymentAfterCardRead(ExternalTerminal.builder().ipAddress("127.0.0.1").port(30002)
                        .terminalType(ExternalTerminal.TerminalType.ATTENDED_OPI_DE).build(),
                Payment.builder().type(Payment.Type.SALE).amount(new Money(new BigDecimal("20.00"), Currency.getInstance("EUR"))).build(),
                new PaymentDelegate() {
                    @Override public void onPaymentSuccess(PaymentResult result) { paid.complete(result); }
                    @Override public void onError(Error error) { paid.complete(error.mapiError()); }
                });
        runMainLooperFor(800);
        JSONObject cancel = await(post("/ccv-cancel", null));
        assertEquals(cancel.toString(), "SUCCESS", cancel.getString("status"));
        // This flow reports the cancel through onError as PAYMENT_FAILED.
        assertEquals(MAPIError.PAYMENT_FAILED, await(paid));
    }

    @Test
    public void printBitmapPrintsOnThePaxPrinter() throws Exception {
        // A small 8×8 ARGB bitmap, compressed to PNG at quality 100, gives real image bytes to
        // send as Base64.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        JSONObject answer = await(post("/ccv-print-bitmap",
                new JSONObject().put("data", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)).toString()));
        // "ok" is the PAX printer's own success report
        assertEquals(answer.toString(), "ok", answer.getString("status"));
    }

    @Test
    public void printBitmapOfDataThatIsNoImageIsRefused() throws Exception {
        String text = Base64.encodeToString("no image".getBytes(), Base64.NO_WRAP);
        // Posted without post(), which would assert a 200, so the 400 code and the plain-text body
        // can be read.
        Http answer = await(curl.submit(() -> Http.post("/ccv-print-bitmap", new JSONObject().put("data", text).toString())));
        assertEquals(400, answer.code);
        assertEquals("data is no image", answer.body);
    }

    @Test
    public void printLastTicketErrorOpensTheReprintDialogAndYesBringsTheTicket() throws Exception {
        JSONObject answer = await(post("/ccv-payment", "{\"amount\":3.77,\"currency\":\"EUR\"}"));
        assertEquals("FAILURE", answer.getString("status"));
        assertEquals("PrintLastTicket", answer.getJSONObject("result").getString("state"));
        // One more idle lets the dialog, posted to the main looper, show before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Cleared so the receipt found next comes from the reprint and not from a line logged
        // during the failed payment.
        ShadowLog.clear();
        // Clicking the positive button starts the reprint. The loop then idles the looper for up
        // to 10 s until CUSTOMER COPY appears in the log.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long end = System.currentTimeMillis() + 10_000;
        while (!printed().contains("CUSTOMER COPY") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(printed(), printed().contains("CUSTOMER COPY") && printed().contains("PAYMENT 3.77 EUR"));
    }
}
