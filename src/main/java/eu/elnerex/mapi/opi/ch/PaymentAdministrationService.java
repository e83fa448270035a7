/*
 * Runs terminal administration requests over OPI: close day, activate, status, startup, reprinting
 * the last ticket, and recovering a payment. Each public entry point logs an INITIATED action
 * record and then calls a private do* method. That method gets an OpiConnectionManager for the
 * OPI_NL dialect, builds one state machine with a communication delegate and the caller's
 * delegate, and hands it to StateMachineManager on this instance's executor. Exceptions that
 * propagate out of the do* methods become TERMINAL_CONNECTION_LOST errors. Payment recovery chains
 * two flows, repeat last message and then last ticket reprint, through a proxy delegate kept in a
 * field.
 */
package eu.elnerex.mapi.opi.ch;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;
import eu.elnerex.mapi.opi.core.OpiDialect;
import eu.elnerex.mapi.opi.nl.payment.ConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.OpiConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.OpiPaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.payment.SameThreadExecutorService;
import eu.elnerex.mapi.opi.nl.payment.StateMachineManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each instance owns its own managers and executor, so requests started through different
 * instances do not share them.
 */
public class PaymentAdministrationService  implements TerminalApi {

    /**
     * Created on the first call to instance(). The public constructors can still create separate
     * instances alongside it.
     */
    private static PaymentAdministrationService instance;
    private final StateMachineManager stateMachineManager;
    private final ConnectionManager connectionManager;
    /**
     * This executor is handed to the connection manager, to every OpiPaymentAdministrationDelegate
     * and to startStateMachine, so the machine and its callbacks are driven by the same executor.
     */
    private ExecutorService executorService;
    /**
     * Holds the proxy built by the most recent recoverPayment call. The delayed reprint task uses
     * the proxy of its own recovery, so a newer recovery started within the delay does not change
     * the delegate that task uses.
     */
    private TerminalDelegate proxyTerminalDelegate;
    /**
     * Equals 150 seconds. It is passed as the timeout whenever this class creates a communication
     * delegate itself.
     */
    private final long DEFAULT_T2_TIMEOUT_IN_MILLISECONDS = 150_000;

    /**
     * A fixed pool of one worker thread runs the tasks submitted to it one after another, in
     * submission order.
     */
    public PaymentAdministrationService() {
        this.stateMachineManager = new StateMachineManager();
        this.connectionManager = new ConnectionManager();
        this.executorService = Executors.newFixedThreadPool(1);
    }

    /**
     * True selects SameThreadExecutorService in place of the one-thread pool; everything else
     * matches the default constructor.
     */
    public PaymentAdministrationService(boolean useSameThreadExecutor) {
        this.stateMachineManager = new StateMachineManager();
        this.connectionManager = new ConnectionManager();
        if (useSameThreadExecutor) {
            this.executorService = new SameThreadExecutorService();
        } else {
            this.executorService = Executors.newFixedThreadPool(1);
        }
    }

    /**
     * Lazy initialisation: the first call builds the instance with the default constructor, and
     * later calls return that same object.
     */
    public static PaymentAdministrationService instance() {
        if (instance == null) {
            instance = new PaymentAdministrationService();
        }
        return instance;
    }

    @Override
    public void retrieveLastTicket(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnLastTicket(terminal, terminalDelegate);
    }

    @Override
    public void recoverPayment(ExternalTerminal terminal, String referencedPaymentRequestId, TerminalDelegate terminalDelegate) {
        this.doRecoverPayment(terminal, referencedPaymentRequestId, terminalDelegate);
    }

    @Override
    public void periodClosing(ExternalTerminal terminal, TerminalDelegate delegate) {
        // The log builder reads terminal.terminalType() before the try block, so a null terminal
        // throws to the caller instead of reaching delegate.onError.
        final LogRequest.Builder builder = LogRequest.builder()
                .terminal_action_type("close day")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION);
        ElkLogger.instance().log(builder.build());
        // Only exceptions that propagate out of doCloseDay reach this catch. The delegate is then
        // told twice: once with the bare MAPIError and once with it wrapped in an Error.
        try {
            doCloseDay(terminal, delegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during performing close day: " + e);
            delegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            delegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    @Override
    public void activateTerminal(ExternalTerminal terminal, TerminalDelegate delegate) {
        final LogRequest.Builder builder = LogRequest.builder()
                .terminal_action_type("activate terminal")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION);
        ElkLogger.instance().log(builder.build());
        try {
            doActivateTerminal(terminal, delegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during activate terminal: " + e);
            delegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            delegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    @Override
    public void status(ExternalTerminal terminal, TerminalDelegate delegate) {
        final LogRequest.Builder logBuilder = LogRequest.builder()
                .terminal_action_type("status")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION);
        ElkLogger.instance().log(logBuilder.build());
        try {
            doGetStatus(terminal, delegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during get status: " + e);
            delegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            delegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    @Override
    public void getStatus(ExternalTerminal terminal, TerminalDelegate delegate) {
        final LogRequest.Builder logBuilder = LogRequest.builder()
                .terminal_action_type("GetStatus")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION);
        ElkLogger.instance().log(logBuilder.build());
        try {
            doGetStatus(terminal, delegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during get status: " + e);
            delegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            delegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    @Override
    public void startup(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        final LogRequest.Builder builder = LogRequest.builder()
                .terminal_action_type("startup terminal")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION);
        ElkLogger.instance().log(builder.build());
        try {
            doStartup(terminal, terminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during performing close day: " + e);
            terminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * Also serves as the second step of payment recovery. In that case the timer task calls it
     * with the proxy delegate, so the proxy sees the reprint outcome.
     */
    private void returnLastTicket(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {

        final LogRequest.Builder builder = LogRequest.builder()
                .terminal_action_type("retrieve last ticket")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION);
        ElkLogger.instance().log(builder.build());
        try {
            doReprintTicket(terminal, terminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during the reprint ticket: " + e);
            terminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            terminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * proxyTerminalDelegate(...) runs before returnLastMessage, so the field already holds the new
     * proxy when the repeat flow starts. Errors thrown while starting that flow are caught in
     * returnLastMessage. The Error form of the report reaches the proxy's onError, which logs it
     * and forwards it.
     */
    private void doRecoverPayment(ExternalTerminal terminal, String referencedPaymentRequestId, TerminalDelegate terminalDelegate) {
        final LogRequest.Builder builder = LogRequest.builder()
                .terminal_action_type("recover payment")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION);
        ElkLogger.instance().log(builder.build());
        this.returnLastMessage(terminal, proxyTerminalDelegate(terminal, referencedPaymentRequestId, terminalDelegate));
    }

    /**
     * Two records are logged during recovery: "recover payment" from the caller and "repeat last
     * message" here.
     */
    private void returnLastMessage(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {

        final LogRequest.Builder builder = LogRequest.builder()
                .terminal_action_type("repeat last message")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION);
        ElkLogger.instance().log(builder.build());
        try {
            doRepeatLastMessage(terminal, terminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during the reprint ticket: " + e);
            terminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            terminalDelegate.onError(new Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * The connection manager must be obtained first, because the fallback communication delegate
     * is created on it.
     */
    private void doRepeatLastMessage(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        OpiConnectionManager connectionManager = this.connectionManager.getConnectionManager(terminalDelegate, terminal, this.executorService, OpiDialect.OPI_NL);
        // Uses the terminal's own communication delegate when one is set. Only when it is absent
        // is a new one created with the 150-second timeout.
        OpiCommunicationDelegate opiCommunicationDelegate = terminal.communicationDelegate() != null ?
                terminal.communicationDelegate() :
                connectionManager.createOpiCommunicationDelegate(
                        terminalDelegate,
                        DEFAULT_T2_TIMEOUT_IN_MILLISECONDS
                );

        // Of all the flows here, only this builder also receives the connection manager as
        // socketManager. The caller's delegate is wrapped in an OpiPaymentAdministrationDelegate
        // bound to the same executor.
        RepeatLastMessageOpiChStateMachine stateMachine = new RepeatLastMessageOpiChStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(terminalDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .socketManager(connectionManager)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(this.stateMachineManager.createLogger())
                .terminal(terminal)
                .xmlMapper()
                .build();

        // The connection manager and the raw delegate are passed along with the machine, so
        // StateMachineManager can reach both.
        stateMachineManager.startStateMachine(this.executorService, stateMachine, connectionManager, terminalDelegate);
    }

    /**
     * Picks the communication delegate the same way as doRepeatLastMessage, but does not pass a
     * socketManager to the builder.
     */
    private void doReprintTicket(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        OpiConnectionManager connectionManager = this.connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        OpiCommunicationDelegate opiCommunicationDelegate = terminal.communicationDelegate() != null ?
                terminal.communicationDelegate() :
                connectionManager.createOpiCommunicationDelegate(
                        terminalDelegate,
                        DEFAULT_T2_TIMEOUT_IN_MILLISECONDS
                );

        TicketReprintOpiChStateMachine stateMachine = new TicketReprintOpiChStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(terminalDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .terminal(terminal)
                .xmlMapper()
                .build();

        stateMachineManager.startStateMachine(executorService, stateMachine, connectionManager, terminalDelegate);
    }

    /**
     * Close day always creates a fresh communication delegate and ignores
     * terminal.communicationDelegate(). Activate, status and startup do the same.
     */
    private void doCloseDay(ExternalTerminal terminal, TerminalDelegate delegate) {
        OpiConnectionManager connectionManager = this.connectionManager.getConnectionManager(delegate, terminal, executorService, OpiDialect.OPI_NL);

        CloseDayStateMachine stateMachine = new CloseDayStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(delegate, executorService))
                .opiCommunicationDelegate(connectionManager.createOpiCommunicationDelegate(
                        delegate,
                        DEFAULT_T2_TIMEOUT_IN_MILLISECONDS
                ))
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(this.stateMachineManager.createLogger())
                .xmlMapper()
                .terminal(terminal)
                .build();

        stateMachineManager.startStateMachine(executorService, stateMachine, connectionManager, delegate);
    }

    /**
     * Built the same way as close day; only the state machine type differs.
     */
    private void doActivateTerminal(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        OpiConnectionManager connectionManager = this.connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        ActivateTerminalStateMachine stateMachine = new ActivateTerminalStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(terminalDelegate, executorService))
                .opiCommunicationDelegate(connectionManager.createOpiCommunicationDelegate(
                        terminalDelegate,
                        DEFAULT_T2_TIMEOUT_IN_MILLISECONDS
                ))
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(this.stateMachineManager.createLogger())
                .xmlMapper()
                .terminal(terminal)
                .build();

        stateMachineManager.startStateMachine(executorService, stateMachine, connectionManager, terminalDelegate);
    }

    /**
     * Shared by status and getStatus, so a change here affects both entry points.
     */
    private void doGetStatus(ExternalTerminal terminal, TerminalDelegate delegate) {
        OpiConnectionManager connectionManager = this.connectionManager.getConnectionManager(delegate, terminal, executorService, OpiDialect.OPI_NL);

        StatusStateMachine stateMachine = new StatusStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(delegate, executorService))
                .opiCommunicationDelegate(connectionManager.createOpiCommunicationDelegate(
                        delegate,
                        DEFAULT_T2_TIMEOUT_IN_MILLISECONDS
                ))
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .terminal(terminal)
                .xmlMapper()
                .build();

        stateMachineManager.startStateMachine(executorService, stateMachine, connectionManager, delegate);
    }

    /**
     * Built the same way as close day; only the state machine type differs.
     */
    private void doStartup(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        OpiConnectionManager connectionManager = this.connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);

        StartupStateMachine stateMachine = new StartupStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(terminalDelegate, executorService))
                .opiCommunicationDelegate(connectionManager.createOpiCommunicationDelegate(
                        terminalDelegate,
                        DEFAULT_T2_TIMEOUT_IN_MILLISECONDS
                ))
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .terminal(terminal)
                .build();

        stateMachineManager.startStateMachine(executorService, stateMachine, connectionManager, terminalDelegate);
    }

    // The first success carries the repeated last message; if its request id matches,
    // the last ticket is fetched and the stored result is reported on the second success.
    private TerminalDelegate proxyTerminalDelegate(
            ExternalTerminal terminal,
            String paymentRequestId,
            TerminalDelegate terminalDelegate) {

        // A one-element array lets the anonymous delegate record the first success across
        // callbacks. Null means the repeated message has not arrived yet. Each recovery call gets
        // a fresh array.
        final PaymentAdministrationResult[] paymentAdministrationResult = {null};

        // The proxy is stored in the field before it is returned.
        proxyTerminalDelegate = new TerminalDelegate() {
            @Override
            public void onPaymentAdministrationSuccess(PaymentAdministrationResult result) {
                // Second success (the reprint finished): the log records the reprint result's
                // state, but the caller receives the stored repeated-message result, not the
                // ticket result.
                if (paymentAdministrationResult[0] != null) {
                    final LogRequest.Builder builder = LogRequest.builder()
                            .terminal_action_type("recover payment")
                            .protocol(terminal.terminalType().toString())
                            .terminal_action_result(result.state().toString())
                            .terminal_action_status(LogStatus.COMPLETED)
                            .type(LogType.TERMINAL_ACTION);
                    ElkLogger.instance().log(builder.build());
                    terminalDelegate.onPaymentAdministrationSuccess(paymentAdministrationResult[0]);
                    return;
                }
                // The result is stored before the ids are compared, so it is kept even when a
                // mismatch error follows.
                paymentAdministrationResult[0] = result;
                // Example: a repeated message with requestId "R1" and a referenced id "R1"
                // schedules the reprint; "R2" instead logs and reports REQUEST_ID_NOT_EQUAL to the
                // caller.
                if (areRequestIdsEqual(result, paymentRequestId)) {
                    final TerminalDelegate recoveryDelegate = this;
                    // Each matching recovery creates its own Timer. The task runs once, 2000 ms
                    // (two seconds) later, on that Timer's thread rather than on the executor.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            // Uses the proxy of this recovery. Because
                            // the array is already filled, the reprint's success takes the
                            // forwarding branch above.
                            returnLastTicket(terminal, recoveryDelegate);
                        }
                    } , 2000);
                } else {
                    // Mismatch path: no reprint is started, and the recovery ends with this logged
                    // result and the error below.
                    final LogRequest.Builder builder = LogRequest.builder()
                            .terminal_action_type("recover payment")
                            .protocol(terminal.terminalType().toString())
                            .terminal_action_result(MAPIError.REQUEST_ID_NOT_EQUAL.toString())
                            .terminal_action_status(LogStatus.COMPLETED)
                            .type(LogType.TERMINAL_ACTION);
                    ElkLogger.instance().log(builder.build());
                    terminalDelegate.onError(new Error(MAPIError.REQUEST_ID_NOT_EQUAL));
                }
            }

            @Override
            public void onError(Error error) {
                // The logged result falls back to FAILURE when the error carries no result object.
                final LogRequest.Builder builder = LogRequest.builder()
                        .terminal_action_type("recover payment")
                        .protocol(terminal.terminalType().toString())
                        .terminal_action_result(error.result() != null ? error.result().state().toString() : ResultState.FAILURE.toString())
                        .terminal_action_status(LogStatus.COMPLETED)
                        .type(LogType.TERMINAL_ACTION);
                ElkLogger.instance().log(builder.build());
                // When the error's result is a PaymentAdministrationResult and a repeated message
                // was already received, the stored result is passed into it via result(...). The
                // caller then still gets the recovered payment even if the reprint step failed.
                if (error.result() != null && paymentAdministrationResult[0] != null &&
                        error.result() instanceof PaymentAdministrationResult) {
                    ((PaymentAdministrationResult) error.result()).result(paymentAdministrationResult[0]);
                }
                terminalDelegate.onError(error);
            }

            // Receipt, DCC offer, journal, e-journal and e-receipt callbacks pass straight through
            // to the caller's delegate, so prints from both recovery steps reach it.
            @Override
            public void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {
                terminalDelegate.printCustomerReceiptAndSignature(paymentReceipt);
            }

            @Override
            public void printDccOffer(PaymentReceipt paymentReceipt) {
                terminalDelegate.printDccOffer(paymentReceipt);
            }

            @Override
            public void printJournalReceipt(PaymentReceipt paymentReceipt) {
                terminalDelegate.printJournalReceipt(paymentReceipt);
            }

            @Override
            public void storeEJournal(String eJournal) {
                terminalDelegate.storeEJournal(eJournal);
            }

            @Override
            public void eReceipt(EReceiptRequest eReceiptRequest) {
                terminalDelegate.eReceipt(eReceiptRequest);
            }
        };
        return proxyTerminalDelegate;
    }

    /**
     * An inner result that is not a PaymentResult, or has a null requestId, is not equal.
     */
    private boolean areRequestIdsEqual(PaymentAdministrationResult result, String referencedPaymentRequestId) {
        return result.result() instanceof PaymentResult && ((PaymentResult) result.result()).requestId() != null
                && ((PaymentResult) result.result()).requestId().equals(referencedPaymentRequestId);
    }

}
