/*
 * Runs payment, account verification, card read, payment after card read and abort requests
 * against an external terminal, each on its own named worker thread, and reports refusals through
 * the caller's delegate. Each flow method logs an INITIATED event. Except for cardRead, it then
 * checks the shared static flags and sets its own flag before starting a thread. The thread runs a
 * state machine built from the serializer and a terminal client from opiServiceFactory. The flags
 * paymentActive, paymentAfterCardActive and abortActive are static, so every instance shares them,
 * and workers clear them when their machine call returns. Aborts are refused when no payment flag
 * is set, except through the TerminalDelegate overload for non-local terminals.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.TerminalAccessedBy;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.api.payment.OpiPaymentApi;
import eu.elnerex.mapi.opi.api.payment.request.Payment;
import eu.elnerex.mapi.opi.core.BaseService;
import eu.elnerex.mapi.opi.core.OpiServiceFactory;
import eu.elnerex.mapi.opi.core.OpiServiceFactoryImpl;
import eu.elnerex.mapi.opi.core.terminal.client.SocketFactory;
import eu.elnerex.mapi.opi.core.terminal.client.TerminalClientFactory;
import eu.elnerex.mapi.opi.de.payment.machine.AbortStateMachine;
import eu.elnerex.mapi.opi.de.payment.machine.PaymentStateMachine;

import hidden.net.jcip.annotations.NotThreadSafe;
import hidden.org.apache.commons.lang3.StringUtils;

@NotThreadSafe
public class PaymentService extends BaseService implements OpiPaymentApi {

    /**
     * Lazily created by instance(); services built with the injecting constructor are never stored
     * here.
     */
    private static PaymentService instance;
    /**
     * Machine of the latest payment or account verification flow, assigned on its worker thread;
     * paymentAfterCardRead keeps its machine in a local variable instead.
     */
    private PaymentStateMachine paymentStateMachine;
    /**
     * Static and volatile, so every PaymentService shares the flags and a write made on a worker
     * thread is seen by callers on other threads.
     */
    private static volatile boolean paymentActive;
    /**
     * Tracks a payment after card read; cleared by its own worker and also by every abort worker.
     */
    private static volatile boolean paymentAfterCardActive;
    /**
     * Guards against a second abort; set before the abort thread starts and cleared when
     * machine.abort returns.
     */
    private static volatile boolean abortActive;

    private final OpiServiceFactory opiServiceFactory;

    /**
     * Passes only the serializer to BaseService and builds OpiServiceFactoryImpl with no
     * arguments; instance() creates the shared service this way.
     */
    public PaymentService() {
        super(XmlSerializer.instance());
        this.opiServiceFactory = new OpiServiceFactoryImpl();
    }

    /**
     * Lets callers supply the socket and terminal client factories; the terminal client factory is
     * also passed to OpiServiceFactoryImpl.
     */
    public PaymentService(SocketFactory socketFactory, TerminalClientFactory terminalClientFactory) {
        super(XmlSerializer.instance(), socketFactory, terminalClientFactory);
        this.opiServiceFactory = new OpiServiceFactoryImpl(terminalClientFactory);

    }

    /**
     * The null check is not synchronized, in line with the class's NotThreadSafe marking; later
     * calls return the same object.
     */
    public static PaymentService instance() {
        if (instance == null) {
            instance = new PaymentService();
        }
        return instance;
    }

    @Override
    public void payment(ExternalTerminal terminal,
                        Payment payment,
                        eu.elnerex.mapi.opi.api.payment.response.PaymentDelegate delegate) {
        // Forwards with the card circuit and socket mode carried by the request itself.
        payment(terminal, payment, payment.cardCircuit(), delegate, payment.socketMode());
    }

    @Override
    public void payment(ExternalTerminal terminal,
                        eu.elnerex.mapi.core.payment.Payment payment,
                        eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        // Goes through initiatePayment, which, unlike the five-argument payment overload, skips
        // the amount check for SALE payments.
        initiatePayment(terminal, payment, payment.cardCircuit(), delegate, payment.socketMode());
    }

    @Override
    public void abortOnNewConnection(ExternalTerminal terminal,
                                     PaymentAdministrationDelegate delegate) {
        // Calls abort, so the same logging and flag checks apply.
        abort(terminal, delegate);
    }

    @Override
    public void abortOnNewConnection(ExternalTerminal terminal,
                                     TerminalDelegate delegate) {
        abort(terminal, delegate);
    }

    @Override
    public void payment(ExternalTerminal terminal,
                        eu.elnerex.mapi.core.payment.Payment payment,
                        PaymentDelegate delegate, SocketMode mode) {
        // A null card circuit is passed on to the state machine unchanged.
        payment(terminal, payment, null, delegate, mode);
    }

    @Override
    public void payment(ExternalTerminal terminal,
                        eu.elnerex.mapi.core.payment.Payment payment,
                        PaymentDelegate delegate) {
        // Defaults to SINGLE socket mode and no card circuit.
        payment(terminal, payment, null, delegate, SocketMode.SINGLE);
    }

    @Override
    public void payment(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, CardCircuit circuit,
                        PaymentDelegate delegate) {
        payment(terminal, payment, circuit, delegate, SocketMode.SINGLE);
    }

    @Override
    public void payment(ExternalTerminal terminal, eu.elnerex.mapi.core.payment.Payment payment, CardCircuit cardCircuit,
                        PaymentDelegate delegate, SocketMode socketMode) {
        // The payment type's name is split on underscores and rejoined with spaces, so a name such
        // as X_Y is logged as X Y; empty pieces from doubled underscores are dropped by
        // StringUtils.split.
        ElkLogger.instance().log(LogRequest.builder()
                .transaction_type(StringUtils.join(StringUtils.split(payment.type().toString(),'_'),' '))
                .protocol(terminal.terminalType().toString())
                .transaction_status(LogStatus.INITIATED)
                .type(LogType.TRANSACTION).build());
        // Only LOCAL terminals are refused while a payment runs; for other access modes a second
        // flow starts, and its worker replaces paymentStateMachine.
        if (TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy()) && paymentActive) {
            primaryFlowAlreadyHappening(delegate);
            return;
        }
        // When checkAmountNotNullAndPositive returns true, the delegate gets AMOUNT_REQUIRED, no
        // flag is set and no thread starts.
        if(payment.checkAmountNotNullAndPositive()) {
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.AMOUNT_REQUIRED));
            return;
        }

        // Set on the caller thread before the worker starts, so a call arriving before the worker
        // runs already sees the flow as active.
        paymentActive = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This machine is stored in paymentStateMachine, so cancelOngoingPayment
                // can reach it.
                paymentStateMachine = new PaymentStateMachine(serializer,
                        opiServiceFactory.forTerminalCached(terminal, socketFactory), terminal);
                paymentStateMachine.startPayment(payment, cardCircuit, delegate, socketMode);
                // Cleared only after startPayment returns on this thread, so the flag covers the
                // whole machine run.
                paymentActive = false;
            }
        });
        thread.setName("[Thread: Payment]");
        thread.start();
    }

    @Override
    public void accountVerification(ExternalTerminal terminal,
                                    eu.elnerex.mapi.core.payment.Payment payment,
                                    eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .transaction_type(StringUtils.join(StringUtils.split(payment.type().toString(),'_'),' '))
                .protocol(terminal.terminalType().toString())
                .transaction_status(LogStatus.INITIATED)
                .type(LogType.TRANSACTION).build());

        if (TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy()) && paymentActive) {
            primaryFlowAlreadyHappening(delegate);
            return;
        }

        paymentActive = true;
        Thread thread = new Thread(() -> {
            // Assigned to the shared field from the worker thread, replacing any machine of an
            // earlier flow.
            paymentStateMachine = new PaymentStateMachine(serializer,
                    opiServiceFactory.forTerminalCached(terminal, socketFactory), terminal);
            // Two-argument startPayment: no card circuit or socket mode is passed, and unlike
            // payment no amount check comes before it.
            paymentStateMachine.startPayment(payment, delegate);
            paymentActive = false;
        });
        thread.setName("[Thread: Account Verification]");
        thread.start();
    }

    /**
     * Only stops a machine stored by a payment or account verification flow. If no machine was
     * stored, the flag stays set.
     */
    public void cancelOngoingPayment() {
        if (paymentActive) {
            if (paymentStateMachine != null) {
                paymentStateMachine.stopPayment();
                // Cleared here without waiting for the worker, which clears it again when
                // startPayment returns.
                paymentActive = false;
            }
        }
    }

    public void initiatePayment(ExternalTerminal terminal,
                                eu.elnerex.mapi.core.payment.Payment payment, CardCircuit cardCircuit,
                                eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate, SocketMode socketMode) {
        ElkLogger.instance().log(LogRequest.builder()
                .transaction_type(StringUtils.join(StringUtils.split(payment.type().toString(),'_'),' '))
                .protocol(terminal.terminalType().toString())
                .transaction_status(LogStatus.INITIATED)
                .type(LogType.TRANSACTION).build());

        if (TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy()) && paymentActive) {
            primaryFlowAlreadyHappening(delegate);
            return;
        }
        // Example: a SALE for which checkAmountNotNullAndPositive returns true still proceeds,
        // while any other type is refused with AMOUNT_REQUIRED.
        if(!(eu.elnerex.mapi.core.payment.Payment.Type.SALE.equals(payment.type())) && payment.checkAmountNotNullAndPositive()) {
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.AMOUNT_REQUIRED));
            return;
        }

        paymentActive = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                paymentStateMachine = new PaymentStateMachine(serializer,
                        opiServiceFactory.forTerminalCached(terminal, socketFactory), terminal);
                paymentStateMachine.startPayment(payment, cardCircuit, delegate, socketMode);
                paymentActive = false;
            }
        });
        thread.setName("[Thread: Payment]");
        thread.start();
    }

    public void cardRead(ExternalTerminal terminal,
                         eu.elnerex.mapi.core.payment.CardReadDelegate delegate,
                         CardReadRequest request) {
        // Logged as a terminal action with a fixed type string, not as a transaction.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("card read")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION).build());
        // Built on the caller thread before the worker starts; card reads set and check none of
        // the flags, so they can run alongside a payment or another card read.
        CardReadStateMachine machine = new CardReadStateMachine(serializer,
                opiServiceFactory.forTerminalCached(terminal, socketFactory), terminal, request);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                machine.readCard(delegate);
            }
        });
        thread.setName("[Thread: Card Read]");
        thread.start();
    }

    public void paymentAfterCardRead(ExternalTerminal terminal,
                                     eu.elnerex.mapi.core.payment.Payment payment,
                                     eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .transaction_type(StringUtils.join(StringUtils.split(payment.type().toString(),'_'),' '))
                .protocol(terminal.terminalType().toString())
                .transaction_status(LogStatus.INITIATED)
                .type(LogType.TRANSACTION).build());
        // The guard keys on a missing communication delegate rather than on access mode, and
        // refuses while either a payment or another payment after card read is active.
        if (terminal.communicationDelegate() == null && (paymentAfterCardActive || paymentActive)) {
            primaryFlowAlreadyHappening(delegate);
            return;
        }
        paymentAfterCardActive = true;
        PaymentStateMachine machine = new PaymentStateMachine(serializer,
                opiServiceFactory.forTerminalCached(terminal, socketFactory), terminal);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                machine.directlyStartPayment(payment, delegate);
                // Cleared when directlyStartPayment returns; an abort worker may clear it earlier.
                paymentAfterCardActive = false;
            }
        });
        thread.setName("[Thread: Payment After CardRead]");
        thread.start();
    }

    @Override
    public void abort(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("abort on same connection")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION).build());
        // Marked as a merchant abort before the checks, so the mark is set even when the abort is
        // refused below.
        ElkLogger.instance().setAbortByMerchant(true);

        // This overload refuses the abort whenever no payment, and no payment after a card read,
        // is active, whatever the terminal's access mode.
        if (!paymentActive && !paymentAfterCardActive) {
            notAFlowHappening(delegate);
            return;
        } else if (abortActive) {
            secondaryFlowAlreadyHappening(delegate);
            return;
        }

        abortActive = true;
        // The abort gets its own AbortStateMachine and terminal client, built on the caller
        // thread.
        AbortStateMachine machine = new AbortStateMachine(serializer,
                opiServiceFactory.forTerminalCached(terminal, socketFactory), terminal);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                machine.abort(delegate);
                // paymentActive is left to the payment worker; only abortActive and
                // paymentAfterCardActive are cleared here.
                abortActive = false;
                paymentAfterCardActive = false;
            }
        });
        thread.setName("[Thread: Abort]");
        thread.start();
    }

    @Override
    public void abort(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("abort on same connection")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION).build());
        ElkLogger.instance().setAbortByMerchant(true);

        // Both checks apply only to LOCAL terminals; any other access mode starts an abort even
        // with no flow running or another abort in progress.
        if (TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy()) && !paymentActive && !paymentAfterCardActive) {
            notAFlowHappening(delegate);
            return;
        } else if (TerminalAccessedBy.LOCAL.equals(terminal.terminalAccessedBy()) && abortActive) {
            secondaryFlowAlreadyHappening(delegate);
            return;
        }

        abortActive = true;
        AbortStateMachine machine = new AbortStateMachine(serializer,
                opiServiceFactory.forTerminalCached(terminal, socketFactory), terminal);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                machine.abort(delegate);
                abortActive = false;
                paymentAfterCardActive = false;
            }
        });
        thread.setName("[Thread: Abort]");
        thread.start();
    }

    /**
     * Each refusal helper calls onError twice, once with the bare MAPIError and once wrapped in an
     * Error result, so a delegate sees two callbacks per refusal.
     */
    private void notAFlowHappening(TerminalDelegate delegate) {
        delegate.onError(MAPIError.NOT_A_FLOW_HAPPENING);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.NOT_A_FLOW_HAPPENING));
    }

    private void notAFlowHappening(eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        delegate.onError(MAPIError.NOT_A_FLOW_HAPPENING);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.NOT_A_FLOW_HAPPENING));
    }

    private void primaryFlowAlreadyHappening(eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate delegate) {
        delegate.onError(MAPIError.FLOW_ALREADY_HAPPENING);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.FLOW_ALREADY_HAPPENING));
    }

    private void secondaryFlowAlreadyHappening(TerminalDelegate delegate) {
        delegate.onError(MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING);
        delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING));
    }
}
