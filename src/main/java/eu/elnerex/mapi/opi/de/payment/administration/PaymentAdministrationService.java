/*
 * Serves the administrative, non-payment requests for an OPI DE payment terminal. These cover
 * status and login, reconciliation, initialisation, ticket and message repeats, TMS calls, factory
 * resets, menus, a Mifare UID read and payment recovery. Each request logs an INITIATED terminal
 * action through ElkLogger, then builds a dedicated state machine from the shared serializer and a
 * connection made by the service factory. It hands the inherited run a Runnable that starts that
 * machine, together with a label. Results never come back as return values; they reach the caller
 * only through the delegate given to the machine. Payment recovery chains a repeat-last-payment
 * flow and a delayed last-ticket flow through a proxy delegate that keeps the first result.
 */
package eu.elnerex.mapi.opi.de.payment.administration;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.OpiDEApi;
import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.request.TerminalOperationType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.CardReadResult;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.SignatureDelegate;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.SalesType;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.api.administration.OpiAdministrationApi;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.core.BaseService;
import eu.elnerex.mapi.opi.core.OpiServiceFactory;
import eu.elnerex.mapi.opi.core.OpiServiceFactoryImpl;
import eu.elnerex.mapi.opi.core.terminal.client.SocketFactory;
import eu.elnerex.mapi.opi.core.terminal.client.TerminalClientFactory;
import eu.elnerex.mapi.opi.de.payment.CardReadStateMachine;
import eu.elnerex.mapi.opi.de.payment.PaymentService;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.callTMS.CallTMSStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.checkPassword.CheckPasswordStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.elmeVersionInfo.ElmeVersionInfoStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.factoryReset.FactoryResetStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.factoryReset.ResetToFactorySettingsStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.initialisation.InitialisationStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.oamServerApplications.OAMServerApplicationsStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.onlineAgent.TerminalCommandStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.reconciliation.ReconciliationStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.repeat.RepeatLastPaymentStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.retrieveTerminalMenuItem.RetrieveTerminalMenuItemStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.serviceMenu.ServiceMenuStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.startup.StartUpStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.status.CardReaderStatusStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.status.LoginStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.terminalOperation.TerminalOperationStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.ticket.RetrieveLastTicketStateMachine;

import hidden.org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the core OpiDEApi and the OPI administration API on one object, so interface methods
 * that differ only in their delegate type share one private helper and behave identically.
 */
public class PaymentAdministrationService extends BaseService implements OpiDEApi, OpiAdministrationApi {
    /**
     * Created by instance() on its first call and returned unchanged afterwards; objects built
     * directly with a constructor are separate and are never stored here.
     */
    private static PaymentAdministrationService instance;
    /**
     * Holds the proxy of the most recently started payment recovery. It is shared by every
     * recovery on this instance.
     */
    private TerminalDelegate proxyTerminalDelegate;
    /**
     * Makes the terminal connection handed to each state machine. forTerminal is used for every
     * flow except the Mifare UID read, which uses forTerminalCached. It is set once in either
     * constructor.
     */
    private final OpiServiceFactory opiServiceFactory;

    /**
     * Uses the shared XmlSerializer and a new OpiServiceFactoryImpl, and leaves the socket and
     * terminal client factories to the base class's single-argument constructor.
     */
    public PaymentAdministrationService() {
        super(XmlSerializer.instance());
        opiServiceFactory = new OpiServiceFactoryImpl();
    }

    /**
     * Returns the stored service, creating it with the default constructor only while the field is
     * still null. Every later call gets the same object, including its shared recovery proxy
     * field.
     */
    public static PaymentAdministrationService instance() {
        if (instance == null) {
            instance = new PaymentAdministrationService();
        }

        return instance;
    }

    /**
     * Lets a caller supply all three factories instead of the defaults. The socket and terminal
     * client factories go to the base class, and the service factory is kept here.
     */
    PaymentAdministrationService(SocketFactory socketFactory, OpiServiceFactory opiServiceFactory,
            TerminalClientFactory terminalClientFactory) {
        super(XmlSerializer.instance(), socketFactory, terminalClientFactory);
        this.opiServiceFactory = opiServiceFactory;
    }

    @Override
    public void status(ExternalTerminal terminal, TerminalDelegate delegate) {
        // Status is served by the login flow, the same as login() and the two other status
        // overloads.
        returnLogin(terminal, delegate);
    }

    @Override
    public void getStatus(ExternalTerminal terminal, TerminalDelegate delegate) {
        // Unlike status(), which runs the login machine, this sends the generic service request
        // built by ServiceRequest.getStatus through OPIDEServiceRequestStateMachine. The log call
        // dereferences terminal.terminalType() first, as in every flow here. A null terminal
        // therefore throws a NullPointerException on the calling thread before any machine exists.
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("status")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        OPIDEServiceRequestStateMachine machine = new OPIDEServiceRequestStateMachine(serializer,
            opiServiceFactory.forTerminal(terminal, socketFactory), terminal, ServiceRequest.getStatus(terminal));
        // The run label matches the one used by the login flow, so both status paths run under
        // "LogStatus".
        run(() -> machine.start(delegate), "LogStatus");
    }

    @Override
    public void repeatLastMessage(ExternalTerminal terminal, TerminalDelegate delegate) {
        // Repeats the last message through the repeat-last-payment machine, not through the
        // generic service request that repeatLastServiceMessage sends.
        returnLastMessage(terminal, delegate);
    }

    @Override
    public void repeatLastServiceMessage(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("Repeat last service message")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        // Asks for the last service message with SocketMode.SINGLE, addressed by the terminal's
        // own workstation id.
        OPIDEServiceRequestStateMachine machine = new OPIDEServiceRequestStateMachine(serializer,
            opiServiceFactory.forTerminal(terminal, socketFactory), terminal,
            ServiceRequest.repeatLastMessage(terminal.workstationId(), SocketMode.SINGLE, terminal));
        run(() -> machine.start(delegate), "RepeatLastServiceMessage");
    }

    @Override
    public void reprintLastTicket(ExternalTerminal terminal, TerminalDelegate delegate) {
        // Reprint and retrieve both run the same retrieve-last-ticket machine; no separate reprint
        // flow exists.
        returnLastTicket(terminal, delegate);
    }

    @Override
    public void retrieveLastTicket(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnLastTicket(terminal, delegate);
    }

    @Override
    public void status(ExternalTerminal terminal, PaymentAdministrationDelegate delegate) {
        // The administration delegate is passed where the helper takes a TerminalDelegate. This
        // compiles only because that type is assignable to TerminalDelegate, and the same holds
        // for the other administration-delegate overloads below.
        returnLogin(terminal, delegate);
    }

    @Override
    public void callTMS(ExternalTerminal terminal, TerminalDelegate delegate, String tmsParameter) {
        // The TMS parameter goes unchanged to CallTMSStateMachine; nothing here checks it for null
        // or empty.
        returnCallTMS(terminal, delegate, tmsParameter);
    }

    @Override
    public void checkPassword(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnCheckPassword(terminal, delegate);
    }

    @Override
    public void factoryReset(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnFactoryReset(terminal, delegate);
    }

    @Override
    public void resetToFactorySettings(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnResetToFactorySettings(terminal, delegate);
    }

    @Override
    public void terminalCommand(ExternalTerminal terminal, TerminalDelegate delegate, TerminalCommandRequest request, Agent agent) {
        // The request and agent go to TerminalCommandStateMachine. The agent's description also
        // names the log entry and the run label, so a null agent throws before any machine is
        // built.
        doOnlineAgent(terminal, delegate, request, agent);
    }

    @Override
    public void terminalOperation(ExternalTerminal terminal, TerminalDelegate delegate, TerminalOperationType type) {
        // Maps the operation type to the RequestType constant of the same name through
        // Enum.valueOf. If type.toString() names no RequestType constant, this throws
        // IllegalArgumentException on the calling thread, before any logging.
        doTerminalOperation(terminal, delegate, RequestType.valueOf(type.toString()));
    }

    @Override
    public void terminalAdministrationOperation(ExternalTerminal terminal, TerminalDelegate delegate,
        TerminalAdministrationOperationType type) {
        // Administration operation types run the same TerminalOperationStateMachine as terminal
        // operations, through its constructor that takes the administration type instead of a
        // RequestType.
        doTerminalAdministrationOperation(terminal, delegate, type);
    }

    @Override
    public void repeatLastMessage(ExternalTerminal terminal, PaymentAdministrationDelegate delegate) {
        returnLastMessage(terminal, delegate);
    }

    @Override
    public void reprintLastTicket(ExternalTerminal terminal, PaymentAdministrationDelegate delegate) {
        returnLastTicket(terminal, delegate);
    }

    @Override
    public void repeatLastPaymentResult(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        // This delegate type comes from the eu.elnerex.mapi.opi package and is distinct from the
        // imported PaymentAdministrationDelegate; both end in the same repeat-last-payment flow.
        returnLastMessage(terminal, delegate);
    }

    @Override
    public void reprintLastTicket(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        returnLastTicket(terminal, delegate);
    }

    @Override
    public void startup(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        doStartup(terminal, delegate);
    }

    @Override
    public void startup(ExternalTerminal terminal, TerminalDelegate delegate) {
        doStartup(terminal, delegate);
    }

    @Override
    public void status(ExternalTerminal terminal, eu.elnerex.mapi.opi.PaymentAdministrationDelegate delegate) {
        returnLogin(terminal, delegate);
    }

    @Override
    public void reconciliationWithClosure(ExternalTerminal terminal, PaymentAdministrationDelegate delegate) {
        // Reconciliation with closure and period closing both pass true and run the identical
        // flow; only transactionOverview passes false.
        doReconciliation(terminal, delegate, true);
    }

    @Override
    public void reconciliationWithClosure(ExternalTerminal terminal, TerminalDelegate delegate) {
        doReconciliation(terminal, delegate, true);
    }

    @Override
    public void periodClosing(ExternalTerminal terminal, TerminalDelegate delegate) {
        doReconciliation(terminal, delegate, true);
    }

    @Override
    public void transactionOverview(ExternalTerminal terminal, TerminalDelegate delegate) {
        doReconciliation(terminal, delegate, false);
    }

    @Override
    public void ticketReprintPeriodClosing(ExternalTerminal terminal, TerminalDelegate delegate) {
        // The period-closing ticket reprint does not use the reconciliation machine. It runs the
        // generic terminal operation with a fixed request type.
        doTerminalOperation(terminal, delegate, RequestType.TICKET_REPRINT_RECONCILIATION_WITH_CLOSURE);
    }

    @Override
    public void initialisation(ExternalTerminal terminal, PaymentAdministrationDelegate delegate) {
        doInitialise(terminal, delegate);
    }

    @Override
    public void initialisation(ExternalTerminal terminal, TerminalDelegate delegate) {
        doInitialise(terminal, delegate);
    }

    /**
     * Recovery first re-reads the last payment result, then the last ticket, and answers the
     * caller with the recovered payment.
     */
    @Override
    public void recoverPayment(ExternalTerminal terminal, String paymentRequestId, TerminalDelegate terminalDelegate) {
        // When the terminal asks to cut its previous connection, the ongoing payment on the
        // PaymentService singleton is cancelled first. Recovery then starts only after a 1000 ms
        // delay on a Timer thread, so the cancel is issued before the repeat request. Otherwise
        // recovery starts at once from the calling thread.
        if (terminal.cutPreviousConnection()) {
            PaymentService.instance().cancelOngoingPayment();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling the Timer inside its own task makes this run its last one, so the
                    // timer thread ends after it instead of lingering.
                    timer.cancel();
                    doRecoverPayment(terminal, paymentRequestId, terminalDelegate);
                }
            }, 1000);
        } else {
            doRecoverPayment(terminal, paymentRequestId, terminalDelegate);
        }
    }

    @Override
    public void readMifareUID(ExternalTerminal terminal, TokenDelegate delegate) {
        returnMifareUID(terminal, delegate);
    }

    @Override
    public void cardReaderStatus(ExternalTerminal terminal, CardReaderStatusDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("card reader status")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        // The card reader status machine answers the caller's CardReaderStatusDelegate directly,
        // with no proxy between them.
        CardReaderStatusStateMachine machine = new CardReaderStatusStateMachine(serializer,
            opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.cardReaderStatus(delegate);
            }
        }, "CardReaderStatus");
    }

    @Override
    public void showSales(ExternalTerminal terminal, SalesType type, TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("ShowSales")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        // The sales type only shapes the ServiceRequest; the machine is the same generic service
        // request machine that getStatus uses.
        OPIDEServiceRequestStateMachine machine = new OPIDEServiceRequestStateMachine(serializer,
            opiServiceFactory.forTerminal(terminal, socketFactory), terminal, ServiceRequest.showSales(terminal, type));
        run(() -> machine.start(delegate), "ShowSales");
    }

    @Override
    public void startServiceMenu(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnStartServiceMenu(terminal, delegate);
    }

    @Override
    public void oamServerApplications(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnOAMServerApplications(terminal, delegate);
    }

    @Override
    public void elmeVersionInfo(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnElmeVersionInfo(terminal, delegate);
    }

    @Override
    public void retrieveTerminalMenuItem(ExternalTerminal terminal, TerminalDelegate delegate, String menuItemPath) {
        returnTerminalMenuItem(terminal, delegate, menuItemPath);
    }

    @Override
    public void login(ExternalTerminal terminal, TerminalDelegate delegate) {
        returnLogin(terminal, delegate);
    }

    private void returnMifareUID(ExternalTerminal terminal, TokenDelegate tokenDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("read mifare uid")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        // Requests a contactless read only, with chip and magnetic stripe off and the Mifare UID
        // flag on.
        CardReadRequest request = CardReadRequest.builder()
            .chip(false)
            .contactless(true)
            .magneticStripe(false)
            .readMifareUID(true)
            .build();
        // The card read machine reports through a CardReadDelegate. The caller's TokenDelegate is
        // therefore wrapped by proxyReadMifareUIDDelegate when the Runnable runs.
        CardReadStateMachine machine = new CardReadStateMachine(serializer,
            opiServiceFactory.forTerminalCached(terminal, socketFactory), terminal, request);
        run(new Runnable() {
            @Override
            public void run() {
                machine.readCard(proxyReadMifareUIDDelegate(tokenDelegate));
            }
        }, "Read Mifare UID");
    }

    /**
     * Adapts card-read callbacks to token callbacks. A success becomes a TokenResult carrying only
     * the read's state, and a failure becomes an Error with READ_MIFARE_UID_FAILED around a
     * TokenResult with that state. Errors and the UID pass through unchanged.
     */
    private CardReadDelegate proxyReadMifareUIDDelegate(TokenDelegate tokenDelegate) {
        return new CardReadDelegate() {
            @Override
            public void onSuccess(CardReadResult result) {
                // Only the state is copied from the CardReadResult; the UID reaches the token
                // delegate through cardUID below.
                tokenDelegate.onTokenSuccess(TokenResult.builder().state(result.state()).build());
            }

            @Override
            public void onFailure(ResultState state) {
                tokenDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.READ_MIFARE_UID_FAILED,
                    TokenResult.builder().state(state).build()));
            }

            @Override
            public void onError(eu.elnerex.mapi.core.api.response.result.Error e) {
                tokenDelegate.onError(e);
            }

            @Override
            public void cardUID(String uid) {
                tokenDelegate.cardUID(uid);
            }
        };
    }

    private void doStartup(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("startup")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        StartUpStateMachine machine = new StartUpStateMachine(serializer,
            opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.startup(delegate);
            }
        }, "Startup");
    }

    private void doReconciliation(ExternalTerminal terminal, TerminalDelegate delegate, boolean withClosure) {
        // The flag picks the log text, "period closing" or "transaction overview", and the
        // machine's mode. The run label is "ReconciliationWithClosure" in both cases.
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type(withClosure ? "period closing" : "transaction overview")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        ReconciliationStateMachine machine = new ReconciliationStateMachine(serializer,
            opiServiceFactory.forTerminal(terminal, socketFactory), withClosure, terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.reconciliate(delegate);
            }
        }, "ReconciliationWithClosure");
    }

    private void doInitialise(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("initialise")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        InitialisationStateMachine machine = new InitialisationStateMachine(serializer,
            opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.initialize(delegate);
            }
        }, "Initialisation");
    }

    /**
     * Also called by the recovery proxy 5000 ms after a matching payment result, with the proxy
     * itself as delegate. In that case the ticket result flows back into the proxy, not to the
     * original caller.
     */
    private void returnLastTicket(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("retrieve last ticket")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        RetrieveLastTicketStateMachine machine = new RetrieveLastTicketStateMachine(serializer,
            opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.retrieveLastTicket(delegate);
            }
        }, "RetrieveLastTicket");
    }

    /**
     * Serves plain repeat requests and also the first step of payment recovery, where the delegate
     * is the recovery proxy.
     */
    private void returnLastMessage(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("repeat last message")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        RepeatLastPaymentStateMachine machine = new RepeatLastPaymentStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.repeatLastPayment(delegate);
            }
        }, "RepeatLastPaymentResult");
    }

    /**
     * Serves login and all three status overloads; the machine's status method carries out the
     * exchange.
     */
    private void returnLogin(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("login")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        LoginStateMachine machine = new LoginStateMachine(serializer, opiServiceFactory.forTerminal(terminal,
            socketFactory), terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.status(delegate);
            }
        }, "LogStatus");
    }

    /**
     * factoryReset() still routes here, while resetToFactorySettings() runs
     * ResetToFactorySettingsStateMachine, whose method also happens to be named factoryReset.
     */
    @Deprecated
    private void returnFactoryReset(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("factory reset")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        FactoryResetStateMachine machine = new FactoryResetStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.factoryReset(delegate);
            }
        }, "FactoryReset");
    }

    private void returnResetToFactorySettings(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("reset to factory settings")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        ResetToFactorySettingsStateMachine machine = new ResetToFactorySettingsStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.factoryReset(delegate);
            }
        }, "FactoryReset");
    }

    /**
     * The log text is the request type's value split at case changes and joined with spaces. For
     * example, a value "ticketReprint" logs as "ticket Reprint". The run label uses toString()
     * instead of value().
     */
    private void doTerminalOperation(ExternalTerminal terminal, TerminalDelegate delegate, RequestType type) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(type.value()), ' '))
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        TerminalOperationStateMachine machine = new TerminalOperationStateMachine(serializer,
            opiServiceFactory.forTerminal(terminal, socketFactory), terminal, type);
        run(new Runnable() {
            @Override
            public void run() {
                machine.terminalOperation(delegate);
            }
        }, type.toString());
    }

    private void doOnlineAgent(ExternalTerminal terminal, TerminalDelegate delegate, TerminalCommandRequest request,
        Agent agent) {
        // The agent's description is split the same way for the log, for example "onlineAgent"
        // becomes "online Agent". The unsplit description is the run label.
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(agent.description()), ' '))
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        TerminalCommandStateMachine machine = new TerminalCommandStateMachine(serializer,
            opiServiceFactory.forTerminal(terminal, socketFactory), terminal, request, agent);
        run(new Runnable() {
            @Override
            public void run() {
                machine.onlineAgent(delegate);
            }
        }, agent.description());
    }

    private void doTerminalAdministrationOperation(ExternalTerminal terminal, TerminalDelegate delegate,
        TerminalAdministrationOperationType type) {
        // Logs and labels by the type's description; only the log text is split at case changes.
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type(
                StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(type.description()), ' '))
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        TerminalOperationStateMachine machine = new TerminalOperationStateMachine(serializer,
            opiServiceFactory.forTerminal(terminal, socketFactory), terminal, type);
        run(new Runnable() {
            @Override
            public void run() {
                machine.terminalOperation(delegate);
            }
        }, type.description());
    }

    private void returnCallTMS(ExternalTerminal terminal, TerminalDelegate delegate, String tmsParameter) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("call tms")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        // The log entry is written before the connection is requested, so it appears even when
        // building the connection throws.
        CallTMSStateMachine machine = new CallTMSStateMachine(serializer, opiServiceFactory.forTerminal(terminal,
            socketFactory), tmsParameter, terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.callTMS(delegate);
            }
        }, "CallTMS");
    }

    private void returnCheckPassword(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("check password")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        // No password is passed in here; the machine gets only the serializer, the connection and
        // the terminal.
        CheckPasswordStateMachine machine = new CheckPasswordStateMachine(serializer,
            opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.checkPassword(delegate);
            }
        }, "CallTMS");
    }

    private void returnStartServiceMenu(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("service menu")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        // The service menu flow reports through the caller's delegate with no wrapping.
        ServiceMenuStateMachine machine = new ServiceMenuStateMachine(serializer, opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.serviceMenu(delegate);
            }
        }, "ServiceMenu");
    }

    private void returnOAMServerApplications(ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("oam server application")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        // The OAM server applications machine is built per request, like every machine here, so no
        // state carries over between calls.
        OAMServerApplicationsStateMachine machine = new OAMServerApplicationsStateMachine(serializer,
            opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.oamServerApplications(delegate);
            }
        }, "OAMServerList");
    }

    private void doRecoverPayment(ExternalTerminal terminal, String paymentRequestId, TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("recover payment")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        // Logs "recover payment" and then starts the repeat-last-payment flow, which writes its
        // own "repeat last message" entry. The caller's delegate is wrapped, so the caller hears
        // of the payment only after the ticket step, or gets an error.
        returnLastMessage(terminal, proxyTerminalDelegate(terminal, paymentRequestId, delegate));
    }

    private void returnElmeVersionInfo(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("elme version info")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        // The version info flow reports straight to the caller's delegate.
        ElmeVersionInfoStateMachine machine = new ElmeVersionInfoStateMachine(serializer,
            opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.elmeVersionInfo(terminalDelegate);
            }
        }, "ElmeVersionInfo");
    }

    private void returnTerminalMenuItem(ExternalTerminal terminal, TerminalDelegate terminalDelegate,
        String terminalMenuItemPath) {
        ElkLogger.instance().log(LogRequest.builder()
            .terminal_action_type("retrieve terminal menu item")
            .protocol(terminal.terminalType().toString())
            .terminal_action_status(LogStatus.INITIATED)
            .type(LogType.TERMINAL_ACTION)
            .build());
        // The menu item path is given to the machine's menu call at run time, not to its
        // constructor.
        RetrieveTerminalMenuItemStateMachine machine = new RetrieveTerminalMenuItemStateMachine(serializer,
            opiServiceFactory.forTerminal(terminal, socketFactory), terminal);
        run(new Runnable() {
            @Override
            public void run() {
                machine.menu(terminalDelegate, terminalMenuItemPath);
            }
        }, "RetrieveTerminalMenuItem");
    }

    // The first success holds the recovered payment; a matching request id triggers the ticket retrieval,
    // whose result is then answered with the recovered payment.
    private TerminalDelegate proxyTerminalDelegate(ExternalTerminal terminal, String paymentRequestId,
        TerminalDelegate terminalDelegate) {
        // A one-element array lets the anonymous delegate below record the first payment result,
        // because captured locals must be effectively final. Each recovery gets its own array.
        PaymentAdministrationResult[] paymentAdministrationResult = new PaymentAdministrationResult[1];

        // The new proxy is also stored in the shared field. The delayed ticket request uses this
        // proxy itself, not that field.
        return proxyTerminalDelegate = new TerminalDelegate() {
            @Override
            public void onPaymentAdministrationSuccess(PaymentAdministrationResult result) {
                // The first success is taken as the repeated payment result. Any later success is
                // treated as the ticket step's answer, and the caller then receives the stored
                // payment result, not that later result.
                if (paymentAdministrationResult[0] == null) {
                    paymentAdministrationResult[0] = result;

                    if (areRequestIdsEqual(result, paymentRequestId)) {
                        // The proxy itself is the ticket delegate, so the ticket result comes back
                        // into this method or onError with the stored result already set.
                        TerminalDelegate ticketDelegate = this;
                        Timer timer = new Timer();
                        // Retrieval of the last ticket starts 5000 ms after the payment result, on
                        // a Timer that cancels itself after its single run.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                returnLastTicket(terminal, ticketDelegate);
                            }
                        }, 5000);
                    } else {
                        // On a request id mismatch, no ticket is requested and the caller gets
                        // REQUEST_ID_NOT_EQUAL; the mismatched result still stays stored in the
                        // array.
                        ElkLogger.instance().log(LogRequest.builder()
                            .terminal_action_type("")
                            .protocol(terminal.terminalType().toString())
                            .terminal_action_result(MAPIError.REQUEST_ID_NOT_EQUAL.toString())
                            .terminal_action_status(LogStatus.COMPLETED)
                            .type(LogType.TERMINAL_ACTION)
                            .build());
                        terminalDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.REQUEST_ID_NOT_EQUAL));
                    }
                } else {
                    // Logs the later result's own state, then forwards the stored payment result
                    // in its place.
                    ElkLogger.instance().log(LogRequest.builder()
                        .terminal_action_type("recover payment")
                        .protocol(terminal.terminalType().toString())
                        .terminal_action_result(result.state().toString())
                        .terminal_action_status(LogStatus.COMPLETED)
                        .type(LogType.TERMINAL_ACTION)
                        .build());
                    terminalDelegate.onPaymentAdministrationSuccess(paymentAdministrationResult[0]);
                }
            }

            @Override
            public void onError(eu.elnerex.mapi.core.api.response.result.Error e) {
                // An error without a result is logged as FAILURE.
                ElkLogger.instance().log(LogRequest.builder()
                    .terminal_action_type("recover payment")
                    .protocol(terminal.terminalType().toString())
                    .terminal_action_result((e.result() != null ? e.result().state() : ResultState.FAILURE).toString())
                    .terminal_action_status(LogStatus.COMPLETED)
                    .type(LogType.TERMINAL_ACTION)
                    .build());
                // With no stored result, nothing has been recovered yet and the error is forwarded
                // as is. With a stored result, an error's PaymentAdministrationResult in any state
                // but FAILURE gets the stored payment attached before forwarding.
                if (paymentAdministrationResult[0] != null) {
                    if (e.result() instanceof PaymentAdministrationResult) {
                        // Once a payment was recovered, a later FAILURE result is turned into a
                        // success carrying the stored payment, so the caller still gets the
                        // recovered payment when the ticket step fails.
                        if (ResultState.FAILURE.equals(e.result().state())) {
                            terminalDelegate.onPaymentAdministrationSuccess(paymentAdministrationResult[0]);
                        } else {
                            ((PaymentAdministrationResult) e.result()).result(paymentAdministrationResult[0]);
                            terminalDelegate.onError(e);
                        }
                    } else if (e.result() == null) {
                        // A new FAILURE result wraps the stored payment, so the forwarded error
                        // still carries the recovered payment.
                        PaymentAdministrationResult result = PaymentAdministrationResult.failure(ResultState.FAILURE);
                        result.result(paymentAdministrationResult[0]);
                        e.result(result);
                        terminalDelegate.onError(e);
                    } else {
                        // Results of any other type are forwarded without the stored payment.
                        terminalDelegate.onError(e);
                    }
                } else {
                    terminalDelegate.onError(e);
                }
            }

            @Override
            public void printCustomerReceiptAndSignature(PaymentReceipt receipt) {
                // Receipt, journal, terminal output, e-receipt and signature callbacks pass
                // straight to the caller's delegate during both recovery steps.
                terminalDelegate.printCustomerReceiptAndSignature(receipt);
            }

            @Override
            public void printMerchantReceiptAndSignature(PaymentReceipt receipt) {
                terminalDelegate.printMerchantReceiptAndSignature(receipt);
            }

            @Override
            public void printDccOffer(PaymentReceipt receipt) {
                terminalDelegate.printDccOffer(receipt);
            }

            @Override
            public void printJournalReceipt(PaymentReceipt receipt) {
                terminalDelegate.printJournalReceipt(receipt);
            }

            @Override
            public void storeEJournal(String journal) {
                terminalDelegate.storeEJournal(journal);
            }

            @Override
            public void showTerminalOutput(List<String> list) {
                terminalDelegate.showTerminalOutput(list);
            }

            @Override
            public void showTerminalOutputLines(List<TextLine> list) {
                terminalDelegate.showTerminalOutputLines(list);
            }

            @Override
            public void eReceipt(EReceiptRequest request) {
                terminalDelegate.eReceipt(request);
            }

            @Override
            public void askCustomerSignature(SignatureDelegate.SignatureAsked asked) {
                terminalDelegate.askCustomerSignature(asked);
            }
        };
    }

    /**
     * Also false when paymentRequestId is null. The comparison is the case-sensitive
     * String.equals, so "ab" and "AB" do not match.
     */
    private boolean areRequestIdsEqual(PaymentAdministrationResult result, String paymentRequestId) {
        // A result that is not a PaymentResult, or has no requestId, never matches.
        return result.result() instanceof PaymentResult && paymentRequestId != null
            && paymentRequestId.equals(((PaymentResult) result.result()).requestId());
    }
}
