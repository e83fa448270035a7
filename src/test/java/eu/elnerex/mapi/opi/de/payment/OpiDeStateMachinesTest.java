/*
 * Drives the OPI-DE state machines through failure paths and a few success paths without a real
 * terminal. Each machine gets a Scripted OpiService, and its terminal script answers every sent
 * message on a new thread by calling the registered delegates. Every delegate callback appends to
 * the shared reported list. Each test idles Robolectric's main looper so callbacks queued there
 * run, then compares that list with the exact reports expected. Several tests also check that the
 * machine removed its delegate from the service when it ended, and two bound the run's wall-clock
 * time at six seconds.
 */
package eu.elnerex.mapi.opi.de.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.CardReaderResult;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;
import eu.elnerex.mapi.opi.de.payment.administration.initialisation.InitialisationStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.onlineAgent.TerminalCommandStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.reconciliation.ReconciliationStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.retrieveTerminalMenuItem.RetrieveTerminalMenuItemStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.startup.StartUpStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.status.CardReaderStatusStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.status.LoginStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.OPIDEServiceRequestStateMachine;
import eu.elnerex.mapi.opi.de.payment.machine.AbortStateMachine;
import eu.elnerex.mapi.opi.de.payment.machine.PaymentStateMachine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The state machines' error and time-out paths, over a scripted connection. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpiDeStateMachinesTest {

    /**
     * Every machine is handed this terminal description. Scripted never reads it, so no socket to
     * this address is opened by the connection used here.
     */
    private final ExternalTerminal terminal = ExternalTerminal.builder().ipAddress("127.0.0.1").port(30002)
            .terminalType(ExternalTerminal.TerminalType.ATTENDED_OPI_DE).build();
    /**
     * Copy-on-write because callbacks may come from Scripted's reply threads as well as the test
     * thread. Tests compare the whole list, so a report made twice or out of order fails them.
     */
    private final List<Object> reported = new CopyOnWriteArrayList<>();

    /** A connection whose terminal answers each message as the test says, on its own thread. */
    private static class Scripted implements OpiService {
        /**
         * Copy-on-write so a machine can remove its delegate while reply or connect is iterating.
         * forEach walks a snapshot, so that removal cannot throw ConcurrentModificationException.
         */
        final List<Channel0Client.Delegate> delegates = new CopyOnWriteArrayList<>();
        /**
         * Filled on the caller's thread before the script thread starts, so a script reading
         * sent.size() sees the message it is answering already counted.
         */
        final List<String> sent = new ArrayList<>();
        /**
         * Decides whether connect reports connected or connectionFailed.
         */
        boolean reachable = true;
        /**
         * Tests that never call connect, such as the abort tests, set this to true directly.
         */
        boolean connected;
        /**
         * The default script never answers, which is what the abort time-out test relies on.
         */
        Consumer<String> terminal = xml -> { };

        /**
         * Synchronous: every registered delegate is told the outcome on the thread that called
         * connect, before connect returns.
         */
        @Override public void connect() {
            connected = reachable;
            delegates.forEach(d -> { if (reachable) d.connected(); else d.connectionFailed(); });
        }
        @Override public void disconnect() { connected = false; }
        @Override public boolean isConnected() { return connected; }
        @Override public void sendToTerminal(String xml) {
            sent.add(xml);
            // A fresh thread per message makes every answer asynchronous to the sender, so a
            // machine must wait for it rather than get it inside sendToTerminal.
            new Thread(() -> terminal.accept(xml)).start();
        }
        @Override public void t2Timeout() { delegates.forEach(Channel0Client.Delegate::t2Timeout); }
        @Override public void addDelegate(Channel0Client.Delegate d) { delegates.add(d); }
        @Override public void removeDelegate(Channel0Client.Delegate d) { delegates.remove(d); }
        /**
         * Delivers on the calling thread to every delegate registered at that moment; a delegate
         * added later never sees this message.
         */
        void reply(String xml) { delegates.forEach(d -> d.received(xml)); }
    }

    private final PaymentDelegate paymentDelegate = new PaymentDelegate() {
        @Override public void onPaymentSuccess(PaymentResult result) { reported.add(result); }
        // Only the MAPIError code is kept, so tests compare error codes, not whole Error objects.
        @Override public void onError(Error error) { reported.add(error.mapiError()); }
    };

    private final TerminalDelegate terminalDelegate = new TerminalDelegate() {
        @Override public void onPaymentAdministrationSuccess(PaymentAdministrationResult result) { reported.add(result); }
        @Override public void onError(Error error) { reported.add(error.mapiError()); }
    };

    /**
     * A 1.00 EUR sale shared by the payment tests.
     */
    private final Payment sale = Payment.builder().type(Payment.Type.SALE)
            .amount(new Money(new BigDecimal("1.00"), Currency.getInstance("EUR"))).build();

    /**
     * A new machine per call, so a test can run several payments against separate Scripted
     * services.
     */
    private void runPayment(Scripted service) {
        new PaymentStateMachine(XmlSerializer.instance(), service, terminal).startPayment(sale, paymentDelegate);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPaymentReportsATerminalItCannotReach() {
        Scripted service = new Scripted();
        // connect then calls connectionFailed, so exactly one FAILED_TO_CONNECT_TO_TERMINAL is
        // expected and the delegate must already be gone.
        service.reachable = false;
        runPayment(service);
        assertEquals(List.of(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL), reported);
        assertTrue(service.delegates.isEmpty());
    }

    @Test
    public void aPaymentReportsALostConnectionAndAnUnknownAnswer() {
        Scripted lost = new Scripted();
        // The first message sent is answered by telling every delegate the connection is lost.
        lost.terminal = xml -> lost.delegates.forEach(Channel0Client.Delegate::connectionLost);
        runPayment(lost);
        assertEquals(List.of(MAPIError.TERMINAL_CONNECTION_LOST), reported);

        // reported is shared by both halves of this test, so it must be emptied before the second
        // payment.
        reported.clear();
        Scripted odd = new Scripted();
        // A well-formed element that matches no expected response.
        odd.terminal = xml -> odd.reply("<Hello/>");
        runPayment(odd);
        assertEquals(List.of(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL), reported);
        assertTrue(odd.delegates.isEmpty());
    }

    @Test
    public void aPaymentPassesOverAnswersToOtherRequests() {
        Scripted service = new Scripted();
        service.terminal = xml -> {
            // Pulls the RequestID attribute out of the sent XML; (?s) lets .* span line breaks.
            // For example, RequestID="7" anywhere in the request gives "7". Without such an
            // attribute the pattern does not match and id is the whole message.
            String id = xml.replaceAll("(?s).*RequestID=\"([^\"]+)\".*", "$1");
            // An answer carrying another RequestID comes first and must be passed over. Only the
            // matching CardPayment answer may yield a report, so exactly one PaymentResult is
            // expected.
            service.reply("<CardServiceResponse RequestType=\"AbortRequest\" RequestID=\"other\" OverallResult=\"Success\"/>");
            service.reply("<CardServiceResponse RequestType=\"CardPayment\" RequestID=\"" + id + "\" OverallResult=\"Success\"/>");
        };
        runPayment(service);
        assertEquals(1, reported.size());
        assertTrue(reported.get(0) instanceof PaymentResult);
    }

    @Test
    public void anAbortTimesOutWhenTheTerminalDoesNotAnswer() {
        Scripted service = new Scripted();
        // Marked connected by hand, since this test never calls connect.
        service.connected = true;
        TerminalDelegate delegate = new TerminalDelegate() {
            @Override public void onPaymentAdministrationSuccess(PaymentAdministrationResult result) { reported.add(result); }
            @Override public void onError(Error error) { reported.add(error.mapiError()); }
        };
        long start = System.currentTimeMillis();
        new AbortStateMachine(XmlSerializer.instance(), service, terminal).abort(delegate);
        shadowOf(Looper.getMainLooper()).idle();
        // This only holds if abort or the looper idle blocks this thread until the time-out fires,
        // so the test takes at least six seconds.
        assertTrue(System.currentTimeMillis() - start >= 6000);
        // contains rather than equals, so reports besides the time-out do not fail this check.
        assertTrue(reported.toString(), reported.contains(MAPIError.RESPONSE_TIMEOUT));
        // The first message sent must be the abort request itself.
        assertTrue(service.sent.get(0).contains("RequestType=\"AbortRequest\""));
    }

    @Test
    public void anInterruptedPaymentReportsOnce() throws InterruptedException {
        Scripted service = new Scripted();
        // The machine runs on its own thread so the script can interrupt exactly that thread when
        // the first message goes out.
        Thread machine = new Thread(() -> new PaymentStateMachine(XmlSerializer.instance(), service, terminal)
                .startPayment(sale, paymentDelegate));
        service.terminal = xml -> machine.interrupt();
        machine.start();
        // Waits for the interrupted machine to finish before the looper is idled and the reports
        // are read.
        machine.join();
        shadowOf(Looper.getMainLooper()).idle();
        // The interrupt must surface as one TERMINAL_CONNECTION_LOST, not as two reports.
        assertEquals(List.of(MAPIError.TERMINAL_CONNECTION_LOST), reported);
    }

    @Test
    public void aServiceRequestEndsOnAnUnreadableDeviceRequest() {
        Scripted service = new Scripted();
        // The element is never closed, so the answer cannot be parsed as XML.
        service.terminal = xml -> service.reply("<DeviceRequest RequestType=\"Output\">");
        new OPIDEServiceRequestStateMachine(XmlSerializer.instance(), service, terminal, ServiceRequest.getStatus(terminal))
                .start(terminalDelegate);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL), reported);
        assertTrue(service.delegates.isEmpty());
    }

    @Test
    public void anAbortReportsALostConnectionOnceAndAtOnce() {
        Scripted service = new Scripted();
        service.connected = true;
        service.terminal = xml -> service.delegates.forEach(Channel0Client.Delegate::connectionLost);
        AbortStateMachine abort = new AbortStateMachine(XmlSerializer.instance(), service, terminal);
        // A CardPayment answer delivered before abort starts, to delegates registered by then. The
        // assertion below allows it to produce no report.
        service.reply("<CardServiceResponse RequestType=\"CardPayment\" RequestID=\"1\" OverallResult=\"Success\"/>");
        long start = System.currentTimeMillis();
        abort.abort(terminalDelegate);
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike the time-out test, the lost connection must end the abort well before six
        // seconds.
        assertTrue(System.currentTimeMillis() - start < 6000);
        assertEquals(List.of(MAPIError.TERMINAL_CONNECTION_LOST), reported);
    }

    @Test
    public void anAdministrationReportsAServiceResponseItCannotRead() {
        // Startup, reconciliation and login, each run against a fresh Scripted service.
        List<Consumer<Scripted>> runs = List.of(
                s -> new StartUpStateMachine(XmlSerializer.instance(), s, terminal).startup(terminalDelegate),
                s -> new ReconciliationStateMachine(XmlSerializer.instance(), s, true, terminal).reconciliate(terminalDelegate),
                s -> new LoginStateMachine(XmlSerializer.instance(), s, terminal).status(terminalDelegate));
        for (Consumer<Scripted> run : runs) {
            reported.clear();
            Scripted service = new Scripted();
            // The answer carries a CommunicationError result, and each machine is expected to
            // report it as an unknown message, not as a failure result.
            service.terminal = xml -> service.reply("<ServiceResponse RequestType=\"Administration\" OverallResult=\"CommunicationError\"/>");
            run.accept(service);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL), reported);
            assertTrue(service.delegates.isEmpty());
        }
    }

    @Test
    public void aCardReaderStatusReportsAnUnknownAnswer() {
        Scripted service = new Scripted();
        // The first request is answered with an unknown element. A second request would get a
        // valid StatusQuery answer, but sent must end with one entry, so the machine has to stop
        // at the first answer.
        service.terminal = xml -> service.reply(service.sent.size() == 1 ? "<Hello/>"
                : "<ServiceResponse RequestType=\"StatusQuery\" OverallResult=\"Success\"/>");
        new CardReaderStatusStateMachine(XmlSerializer.instance(), service, terminal).cardReaderStatus(new CardReaderStatusDelegate() {
            @Override public void onSuccess(CardReaderResult result) { reported.add(result); }
            @Override public void onError(Error error) { reported.add(error.mapiError()); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL), reported);
        assertEquals(1, service.sent.size());
    }

    /** A terminal that prints a customer receipt, then answers the service request with the result. */
    private static Scripted printingTerminal(String overallResult) {
        // Both scripted answers carry this namespace declaration, unlike the answers in the tests
        // above.
        String ns = " xmlns=\"http://www.nrf-arts.org/IXRetail/namespace\"";
        Scripted service = new Scripted();
        // Any message containing a ServiceRequest gets a DeviceRequest that prints one line on the
        // receipt printer. Anything else, such as the machine's reply to that DeviceRequest, gets
        // the ServiceResponse with the chosen result. The flow is request, print, reply, final
        // result.
        service.terminal = xml -> service.reply(xml.contains("<ServiceRequest")
                ? "<DeviceRequest" + ns + " RequestType=\"Output\"><Output OutDeviceTarget=\"PrinterReceipt\">"
                        + "<TextLine>customer copy</TextLine></Output></DeviceRequest>"
                : "<ServiceResponse" + ns + " RequestType=\"Administration\" OverallResult=\"" + overallResult + "\"/>");
        return service;
    }

    private final TerminalDelegate printingDelegate = new TerminalDelegate() {
        @Override public void onPaymentAdministrationSuccess(PaymentAdministrationResult result) { reported.add("success"); }
        @Override public void onError(Error error) { reported.add(error.mapiError()); }
        // Receipt callbacks are recorded as labelled strings. A receipt whose only line is
        // "customer copy" is expected as "customer [customer copy]".
        @Override public void printMerchantReceiptAndSignature(PaymentReceipt receipt) { reported.add("merchant " + receipt.plainTextLines()); }
        @Override public void printCustomerReceiptAndSignature(PaymentReceipt receipt) { reported.add("customer " + receipt.plainTextLines()); }
    };

    @Test
    public void anAdministrationHandsTheCustomerReceiptToTheCustomerCallback() {
        // Initialisation, reconciliation, an online agent command and a menu item retrieval, each
        // run against a fresh printing terminal.
        List<Consumer<Scripted>> runs = List.of(
                s -> new InitialisationStateMachine(XmlSerializer.instance(), s, terminal).initialize(printingDelegate),
                s -> new ReconciliationStateMachine(XmlSerializer.instance(), s, true, terminal).reconciliate(printingDelegate),
                s -> new TerminalCommandStateMachine(XmlSerializer.instance(), s, terminal,
                        TerminalCommandRequest.builder().build(), Agent.TAX_FREE).onlineAgent(printingDelegate),
                s -> new RetrieveTerminalMenuItemStateMachine(XmlSerializer.instance(), s, terminal).menu(printingDelegate, "1"));
        for (Consumer<Scripted> run : runs) {
            reported.clear();
            run.accept(printingTerminal("Success"));
            shadowOf(Looper.getMainLooper()).idle();
            // The receipt must reach the customer callback, never the merchant one, and before the
            // success report.
            assertEquals(List.of("customer [customer copy]", "success"), reported);
        }
    }

    @Test
    public void aTerminalMenuReportsAFailedResultAsAnError() {
        new RetrieveTerminalMenuItemStateMachine(XmlSerializer.instance(), printingTerminal("Failure"), terminal)
                .menu(printingDelegate, "1");
        shadowOf(Looper.getMainLooper()).idle();
        // A Failure result still delivers the receipt first, and then reports GETTING_MENU_FAILED
        // instead of success.
        assertEquals(List.of("customer [customer copy]", MAPIError.GETTING_MENU_FAILED), reported);
    }
}
