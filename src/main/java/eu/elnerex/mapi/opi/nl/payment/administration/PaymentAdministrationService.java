/*
 * Runs the OPI-NL terminal administration operations behind two API interfaces. These include
 * status, repeating the last message, ticket reprint, start and sub menus, reconciliation and
 * period closing, card circuits, card detection, online agent and display, abort, Mifare UID
 * reading and payment recovery. Each public entry point calls a private helper that logs the
 * initiated action and gets an OpiConnectionManager from the shared ConnectionManager. The helper
 * then picks or creates a communication delegate and hands a purpose-built state machine to the
 * shared StateMachineManager, which runs it on this instance's executor. Both managers are static
 * and shared by all instances, while ongoingConnectionInformation is per instance. That field is
 * set only by cardDetection, so abort finds a connection only after a card detection on the same
 * instance. Payment recovery chains a repeat-last-message flow and a delayed ticket-reprint flow
 * through one proxy delegate that merges their results.
 */
package eu.elnerex.mapi.opi.nl.payment.administration;

import static eu.elnerex.mapi.core.MAPIError.REQUEST_ID_NOT_EQUAL;
import static eu.elnerex.mapi.core.MAPIError.SHIFTNUMBER_REQUIRED;
import static eu.elnerex.mapi.core.MAPIError.TERMINAL_CONNECTION_LOST;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.api.OpiNLApi;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.DisplayRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.ErrorDelegateMulticaster;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.TerminalAccessedBy;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;
import eu.elnerex.mapi.opi.api.administration.OpiAdministrationApi;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.core.OpiDialect;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.opi.nl.payment.ConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.OngoingConnectionInformation;
import eu.elnerex.mapi.opi.nl.payment.OpiConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.OpiPaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.payment.SameThreadExecutorService;
import eu.elnerex.mapi.opi.nl.payment.StateMachineManager;
import eu.elnerex.mapi.opi.nl.state_machines.CardCircuitStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.OnlineAgentStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.PartialReconciliationWithClosureStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.ReadUIDStateMachine.ReadUIDStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.ReconciliationStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.RepeatLastMessageOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.StartMenuStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.StatusStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.SubMenuStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.TerminalAdministrationStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.TicketReprintOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine.AbortStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine.UnattendedAbortStateMachine;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every flow follows the same pattern: log, get a connection manager, choose a communication
 * delegate, build a state machine and start it. Results reach the caller only through the delegate
 * callbacks, never through return values.
 */
public class PaymentAdministrationService implements OpiNLApi, OpiAdministrationApi {
  /**
   * 150000 ms is 150 seconds. It is the T2 timeout given to every communication delegate this
   * class creates itself, except for the two abort flows.
   */
  private static final long DEFAULT_T2_TIMEOUT_IN_MILLISECONDS = 150000;
  private static final long MENU_ACCESS_T2_TIMEOUT_IN_MILLISECONDS = 150000;

  /**
   * Created lazily by instance(). The constructors are public, so other instances can exist; each
   * has its own executor but shares the static managers below.
   */
  private static PaymentAdministrationService instance;

  /**
   * Static, so state machines started from any instance of this class go through the same manager,
   * and each start also asks it for a fresh logger.
   */
  private static final StateMachineManager stateMachineManager = new StateMachineManager();
  /**
   * Holds the connection manager of the last card detection started on this instance. abort reads
   * it to send the abort over that same connection; while it is null, abort reports
   * NOT_A_FLOW_HAPPENING.
   */
  private OngoingConnectionInformation ongoingConnectionInformation;
  /**
   * Static and shared, so every instance asks the same ConnectionManager for its
   * OpiConnectionManager, keyed by delegate, terminal, executor and dialect.
   */
  private static final ConnectionManager connectionManager = new ConnectionManager();
  /**
   * The most recent proxy built by proxyTerminalDelegate. The delayed ticket task uses the proxy
   * that scheduled it, not this field.
   */
  private TerminalDelegate proxyTerminalDelegate;

  /**
   * 6000 ms is 6 seconds. This shorter T2 timeout is used only for the abort and
   * abortOnNewConnection communication delegates.
   */
  private static final long ABORT_T2_TIMEOUT = 6000;

  /**
   * Passed to the connection manager, to startStateMachine and to every
   * OpiPaymentAdministrationDelegate wrapper, so one service keeps its flows and its callbacks on
   * the same executor.
   */
  private ExecutorService executorService;

  /**
   * Builds the instance on first call with the no-argument constructor, so the singleton always
   * uses a one-thread pool. Later calls return the same object.
   */
  public static PaymentAdministrationService instance() {
    if (instance == null) {
      instance = new PaymentAdministrationService();
    }
    return instance;
  }

  /**
   * A fixed pool of one worker thread runs submitted tasks one after another, in the order they
   * are queued.
   */
  public PaymentAdministrationService() {
    executorService = Executors.newFixedThreadPool(1);
  }

  /**
   * Passing true selects SameThreadExecutorService. Passing false gives the same one-thread pool
   * as the default constructor.
   */
  public PaymentAdministrationService(boolean sameThreadExecutor) {
    if (sameThreadExecutor) {
      executorService = new SameThreadExecutorService();
    } else {
      executorService = Executors.newFixedThreadPool(1);
    }
  }

  /**
   * status and getStatus both end in returnStatus, so they behave the same: a status flow without
   * the open pre-authorisation list.
   */
  @Override
  public void status(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    returnStatus(externalTerminal, delegate);
  }

  @Override
  public void getStatus(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    returnStatus(externalTerminal, delegate);
  }

  /**
   * Repeats the terminal's last message through the logged and guarded returnLastMessage.
   */
  @Override
  public void repeatLastMessage(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    returnLastMessage(externalTerminal, delegate);
  }

  /**
   * reprintLastTicket and retrieveLastTicket are the same operation; both run the ticket reprint
   * flow.
   */
  @Override
  public void reprintLastTicket(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    returnLastTicket(externalTerminal, delegate);
  }

  @Override
  public void retrieveLastTicket(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    returnLastTicket(externalTerminal, delegate);
  }

  /**
   * Reads the UID through the token flow, which reports to the TokenDelegate rather than to an
   * administration delegate.
   */
  @Override
  public void readMifareUID(ExternalTerminal externalTerminal, TokenDelegate delegate) {
    returnCardUID(externalTerminal, delegate);
  }

  /**
   * A PaymentAdministrationDelegate is accepted where returnStatus takes a TerminalDelegate, so it
   * is a TerminalDelegate subtype and shares the whole status path.
   */
  @Override
  public void status(ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate) {
    returnStatus(externalTerminal, delegate);
  }

  /**
   * TokenServiceDelegate is passed on as a TokenDelegate, so both readMifareUID overloads run the
   * same ReadUIDStateMachine.
   */
  @Override
  public void readMifareUID(ExternalTerminal externalTerminal, TokenServiceDelegate delegate) {
    returnCardUID(externalTerminal, delegate);
  }

  @Override
  public void repeatLastMessage(
      ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate) {
    returnLastMessage(externalTerminal, delegate);
  }

  @Override
  public void reprintLastTicket(
      ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate) {
    returnLastTicket(externalTerminal, delegate);
  }

  /**
   * reprintTicket ends in returnLastTicket like reprintLastTicket, so this delegate type also goes
   * through TicketReprintOpiNlStateMachine.
   */
  @Override
  public void reprintTicket(
      ExternalTerminal externalTerminal, OpiNlPaymentAdministrationDelegate delegate) {
    returnLastTicket(externalTerminal, delegate);
  }

  /**
   * Same repeat-last-message path as the other overloads; the delegate type only decides which
   * interface method is being implemented.
   */
  @Override
  public void repeatLastMessage(
      ExternalTerminal externalTerminal, OpiNlPaymentAdministrationDelegate delegate) {
    returnLastMessage(externalTerminal, delegate);
  }

  @Override
  public void status(ExternalTerminal externalTerminal, OpiNlPaymentAdministrationDelegate delegate) {
    returnStatus(externalTerminal, delegate);
  }

  /**
   * Calls doDisplayStartMenu directly rather than returnDisplayStartMenu. An exception thrown
   * while setting up the flow therefore reaches the caller instead of becoming a
   * TERMINAL_CONNECTION_LOST error.
   */
  @Override
  public void displayStartMenu(
      ExternalTerminal externalTerminal, PaymentAdministrationDelegate delegate) {
    doDisplayStartMenu(externalTerminal, delegate);
  }

  @Override
  public void displayStartMenu(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    doDisplayStartMenu(externalTerminal, delegate);
  }

  /**
   * Goes through doDisplaySubMenu, which logs and catches setup exceptions before building the sub
   * menu state machine.
   */
  @Override
  public void displaySubMenu(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    doDisplaySubMenu(externalTerminal, delegate);
  }

  /**
   * The INITIATED log entry is written before the shift number check, so a refused request still
   * appears as initiated.
   */
  @Override
  public void transactionOverview(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    ElkLogger.instance()
        .log(
            LogRequest.builder()
                .terminal_action_type("transaction overview")
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

    // Reconciliation needs a shift number. Without one, no connection is requested and the caller
    // receives SHIFTNUMBER_REQUIRED at once, on the calling thread.
    if (externalTerminal.shiftNumber() != null) {
      // Runs the reconciliation flow with withClosure false, which is the overview without closing
      // the period.
      returnGetTransactionOverview(externalTerminal, delegate);
    } else {
      delegate.onError(new Error(SHIFTNUMBER_REQUIRED));
    }
  }

  @Override
  public void periodClosing(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    // Runs the same reconciliation flow as transactionOverview but with withClosure true. It does
    // not check the shift number first, so a null shift number goes to the state machine as is.
    returnPerformPeriodClosing(externalTerminal, delegate);
  }

  @Override
  public void partialPeriodClosing(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    // Uses the separate partial reconciliation state machine, which always closes; there is no
    // flag as there is for the full closing.
    returnPerformPartialPeriodClosing(externalTerminal, delegate);
  }

  @Override
  public void recoverPayment(
      ExternalTerminal externalTerminal, String requestId, TerminalDelegate delegate) {
    // Recovery is built from repeat-last-message plus a delayed ticket reprint, with requestId
    // checked against the repeated result.
    doRecoverPayment(externalTerminal, requestId, delegate);
  }

  @Override
  public void cardCircuits(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    // Reports the terminal's card circuits through the guarded returnCardCircuits.
    returnCardCircuits(externalTerminal, delegate);
  }

  @Override
  public void retrieveOpenPreAuthorisations(
          ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    // Reuses the status flow with requestListOfOpenPreAuthorisations set to true; there is no
    // separate state machine for pre-authorisations.
    returnListOfOpenPreAuthorisations(externalTerminal, delegate);
  }

  @Override
  public void terminalAdministrationOperation(
          ExternalTerminal externalTerminal,
          TerminalAdministrationRequest terminalAdministrationRequest,
          TerminalDelegate delegate) {
    // Passes the request to the terminal administration state machine without changing it.
    doTerminalAdministrationOperation(externalTerminal, terminalAdministrationRequest, delegate);
  }

  @Override
  public void cardDetection(
          ExternalTerminal externalTerminal,
          CardDetectionRequest cardDetectionRequest,
          TerminalDelegate delegate) {
    ElkLogger.instance()
            .log(
                    LogRequest.builder()
                            .terminal_action_type("card detection")
                            .protocol(externalTerminal.terminalType().toString())
                            .terminal_action_status(LogStatus.INITIATED)
                            .type(LogType.TERMINAL_ACTION)
                            .build());

    // Getting the connection manager comes first because both the communication delegate and the
    // state machine start depend on it.
    OpiConnectionManager opiConnectionManager =
            connectionManager.getConnectionManager(
                    delegate, externalTerminal, executorService, OpiDialect.OPI_NL);

    // A terminal reached through the cloud that already carries its own communication delegate
    // keeps it. For any other access type, or when none is set, a new delegate with the 150 s
    // timeout is created from the connection manager.
    OpiCommunicationDelegate cloudSocket =
            TerminalAccessedBy.CLOUD.equals(externalTerminal.terminalAccessedBy())
                    && externalTerminal.communicationDelegate() != null
                    ? externalTerminal.communicationDelegate()
                    : opiConnectionManager.createOpiCommunicationDelegate(
                    delegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
    // Records this connection so that a later abort on this instance sends its abort through the
    // same connection manager.
    ongoingConnectionInformation = new OngoingConnectionInformation(opiConnectionManager);

    // The caller's delegate is wrapped in OpiPaymentAdministrationDelegate with this executor. The
    // connection manager and the raw delegate are passed as well, together with the built card
    // detection machine.
    stateMachineManager.startStateMachine(
            executorService,
            new CardDetectionStateMachine.Builder()
                    .initialiseAsAdministrationFlow(
                            new OpiPaymentAdministrationDelegate<>(delegate, executorService))
                    .opiCommunicationDelegate(cloudSocket)
                    .workstationId(Workstation.id(externalTerminal.workstationId()))
                    .logger(stateMachineManager.createLogger())
                    .xmlMapper()
                    .languageCode(externalTerminal.languageCode())
                    .cardDetectionRequest(cardDetectionRequest)
                    .terminal(externalTerminal)
                    .build(),
            opiConnectionManager,
            delegate);
  }

  @Override
  public void showDisplay(
          ExternalTerminal externalTerminal, DisplayRequest displayRequest, TerminalDelegate delegate) {
    // Logged under the same action type as onlineAgent, because a display request is sent as an
    // online agent request.
    ElkLogger.instance()
            .log(
                    LogRequest.builder()
                            .terminal_action_type("terminal online agent")
                            .protocol(externalTerminal.terminalType().toString())
                            .terminal_action_status(LogStatus.INITIATED)
                            .type(LogType.TERMINAL_ACTION)
                            .build());

    OpiConnectionManager opiConnectionManager =
            connectionManager.getConnectionManager(
                    delegate, externalTerminal, executorService, OpiDialect.OPI_NL);

    // Same choice as in cardDetection: the terminal's own delegate only for cloud access with one
    // set, otherwise a new one with the 150 s timeout.
    OpiCommunicationDelegate cloudSocket =
            TerminalAccessedBy.CLOUD.equals(externalTerminal.terminalAccessedBy())
                    && externalTerminal.communicationDelegate() != null
                    ? externalTerminal.communicationDelegate()
                    : opiConnectionManager.createOpiCommunicationDelegate(
                    delegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);

    // Unlike cardDetection, neither online agent entry point records ongoingConnectionInformation,
    // so abort cannot target these flows.
    stateMachineManager.startStateMachine(
            executorService,
            new OnlineAgentStateMachine.Builder()
                    .initialiseAsAdministrationFlow(
                            new OpiPaymentAdministrationDelegate<>(delegate, executorService))
                    .opiCommunicationDelegate(cloudSocket)
                    .workstationId(Workstation.id(externalTerminal.workstationId()))
                    .logger(stateMachineManager.createLogger())
                    .onlineAgentRequest(
                            OnlineAgentRequest.builder()
                                    .displayRequest(displayRequest)
                                    .applicationId("UserInterface")
                                    .build())
                    .xmlMapper()
                    .languageCode(externalTerminal.languageCode())
                    .terminal(externalTerminal)
                    .build(),
            opiConnectionManager,
            delegate);
  }

  @Override
  public void onlineAgent(
          ExternalTerminal externalTerminal,
          OnlineAgentRequest onlineAgentRequest,
          TerminalDelegate delegate) {
    ElkLogger.instance()
            .log(
                    LogRequest.builder()
                            .terminal_action_type("terminal online agent")
                            .protocol(externalTerminal.terminalType().toString())
                            .terminal_action_status(LogStatus.INITIATED)
                            .type(LogType.TERMINAL_ACTION)
                            .build());

    OpiConnectionManager opiConnectionManager =
            connectionManager.getConnectionManager(
                    delegate, externalTerminal, executorService, OpiDialect.OPI_NL);

    OpiCommunicationDelegate cloudSocket =
            TerminalAccessedBy.CLOUD.equals(externalTerminal.terminalAccessedBy())
                    && externalTerminal.communicationDelegate() != null
                    ? externalTerminal.communicationDelegate()
                    : opiConnectionManager.createOpiCommunicationDelegate(
                    delegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);

    // The caller's OnlineAgentRequest is passed through untouched, including its own application
    // id.
    stateMachineManager.startStateMachine(
            executorService,
            new OnlineAgentStateMachine.Builder()
                    .initialiseAsAdministrationFlow(
                            new OpiPaymentAdministrationDelegate<>(delegate, executorService))
                    .opiCommunicationDelegate(cloudSocket)
                    .workstationId(Workstation.id(externalTerminal.workstationId()))
                    .logger(stateMachineManager.createLogger())
                    .onlineAgentRequest(onlineAgentRequest)
                    .xmlMapper()
                    .languageCode(externalTerminal.languageCode())
                    .terminal(externalTerminal)
                    .build(),
            opiConnectionManager,
            delegate);
  }

  @Override
  public void abort(boolean silent, ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    ElkLogger.instance()
        .log(
            LogRequest.builder()
                .terminal_action_type((silent ? "silent " : "").concat("abort"))
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
    // The abort-by-merchant flag is set on the shared logger before it is known whether there is a
    // flow to abort, so it is set even on the error path below.
    ElkLogger.instance().setAbortByMerchant(true);

    // Only cardDetection sets ongoingConnectionInformation. Without a prior card detection on this
    // instance, the caller gets NOT_A_FLOW_HAPPENING through both onError overloads: the bare
    // MAPIError and the wrapped Error.
    if (ongoingConnectionInformation == null) {
      delegate.onError(MAPIError.NOT_A_FLOW_HAPPENING);
      delegate.onError(new Error(MAPIError.NOT_A_FLOW_HAPPENING));
    } else {
      // Reuses the recorded connection manager instead of asking the ConnectionManager for one, so
      // the abort travels over the connection of the flow being aborted.
      OpiConnectionManager opiConnectionManager =
          ongoingConnectionInformation.getOpiConnectionManager();

      // Errors from the communication layer go to an ErrorDelegateMulticaster around the caller's
      // delegate. The 6 s abort timeout applies instead of the 150 s default.
      OpiCommunicationDelegate cloudSocket =
          opiConnectionManager.createOpiCommunicationDelegate(
              new ErrorDelegateMulticaster(delegate), ABORT_T2_TIMEOUT);
      // The unattended abort machine is told whether the abort is silent, and its result reaches
      // the caller through the usual administration wrapper.
      stateMachineManager.startStateMachine(
          executorService,
          new UnattendedAbortStateMachine.Builder()
              .initialiseAsAdministrationFlow(
                  new OpiPaymentAdministrationDelegate<>(delegate, executorService))
              .opiCommunicationDelegate(cloudSocket)
              .workstationId(Workstation.id(externalTerminal.workstationId()))
              .logger(stateMachineManager.createLogger())
              .xmlMapper()
              .silentAbort(silent)
              .languageCode(externalTerminal.languageCode())
              .terminal(externalTerminal)
              .build(),
          opiConnectionManager,
          delegate);
    }
  }

  @Override
  public void abortOnNewConnection(
      boolean silent, ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    ElkLogger.instance()
        .log(
            LogRequest.builder()
                .terminal_action_type((silent ? "silent " : "").concat("abort"))
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
    // Sets the same merchant-abort flag as abort, plus the flag that marks the abort as sent on a
    // new connection.
    ElkLogger.instance().setAbortByMerchant(true);
    ElkLogger.instance().setAbortOnNewConnection(true);
    // A fresh one-thread executor that shadows the field. The abort does not queue behind tasks
    // already waiting on the service's own executor.
    ExecutorService executorService = Executors.newFixedThreadPool(1);

    // Asks for a connection restricted to CHANNEL_0_ONLY and tied to the new executor. Nothing
    // here depends on ongoingConnectionInformation, so this abort works without a prior card
    // detection.
    OpiConnectionManager opiConnectionManager =
        connectionManager.getConnectionManager(
            delegate,
            externalTerminal,
            executorService,
            OpiDialect.OPI_NL,
            ConnectionManager.ChannelSelector.CHANNEL_0_ONLY);

    // Same 6 s timeout and multicasting error delegate as abort, but on the newly obtained
    // connection manager.
    OpiCommunicationDelegate cloudSocket =
        opiConnectionManager.createOpiCommunicationDelegate(
            new ErrorDelegateMulticaster(delegate), ABORT_T2_TIMEOUT);
    stateMachineManager.startStateMachine(
        executorService,
        new UnattendedAbortStateMachine.Builder()
            .initialiseAsAdministrationFlow(
                new OpiPaymentAdministrationDelegate<>(delegate, executorService))
            .opiCommunicationDelegate(cloudSocket)
            .workstationId(Workstation.id(externalTerminal.workstationId()))
            .logger(stateMachineManager.createLogger())
            .xmlMapper()
            .silentAbort(silent)
            .terminal(externalTerminal)
            .build(),
        opiConnectionManager,
        delegate);
  }

  /**
   * Logs and then calls doDisplayStartMenu inside a try block. Any exception thrown while setting
   * up the flow is turned into TERMINAL_CONNECTION_LOST, sent through both onError overloads.
   */
  private void returnDisplayStartMenu(
      ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    ElkLogger.instance()
        .log(
            LogRequest.builder()
                .terminal_action_type("display start menu")
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

    try {
      doDisplayStartMenu(externalTerminal, delegate);
    } catch (Exception e) {
      MPALogging.log("Something went wrong during get start menu: " + e);
      delegate.onError(TERMINAL_CONNECTION_LOST);
      delegate.onError(new Error(TERMINAL_CONNECTION_LOST));
    }
  }

  /**
   * Also reached from the timer task in the recovery proxy, so a recovered payment logs a
   * "retrieve last ticket" action of its own.
   */
  private void returnLastTicket(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    ElkLogger.instance()
        .log(
            LogRequest.builder()
                .terminal_action_type("retrieve last ticket")
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

    // The catch only covers exceptions thrown while the flow is being set up and started. Failures
    // inside the running state machine reach the delegate through its callbacks instead.
    try {
      doReprintTicket(externalTerminal, delegate);
    } catch (Exception e) {
      MPALogging.log("Something went wrong during the reprint ticket: " + e);
      delegate.onError(TERMINAL_CONNECTION_LOST);
      delegate.onError(new Error(TERMINAL_CONNECTION_LOST));
    }
  }

  /**
   * Also used by doRecoverPayment with the proxy delegate, so recovery starts with an ordinary
   * repeat-last-message flow.
   */
  private void returnLastMessage(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    ElkLogger.instance()
        .log(
            LogRequest.builder()
                .terminal_action_type("repeat last message")
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

    try {
      doRepeatLastMessage(externalTerminal, delegate);
    } catch (Exception e) {
      MPALogging.log("Something went wrong during the reprint ticket: " + e);
      delegate.onError(TERMINAL_CONNECTION_LOST);
      delegate.onError(new Error(TERMINAL_CONNECTION_LOST));
    }
  }

  /**
   * Status without the open pre-authorisation list. The false flag is the only thing that sets
   * this apart from returnListOfOpenPreAuthorisations.
   */
  private void returnStatus(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    ElkLogger.instance()
        .log(
            LogRequest.builder()
                .terminal_action_type("status")
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

    try {
      doGetStatus(externalTerminal, delegate, false);
    } catch (Exception e) {
      MPALogging.log("Something went wrong during get status: " + e);
      delegate.onError(TERMINAL_CONNECTION_LOST);
      delegate.onError(new Error(TERMINAL_CONNECTION_LOST));
    }
  }

  /**
   * Shares the status state machine with returnStatus, with the flag set to true.
   */
  private void returnListOfOpenPreAuthorisations(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    ElkLogger.instance()
            .log(
                    LogRequest.builder()
                            .terminal_action_type("retrieve open preauthorisations")
                            .protocol(externalTerminal.terminalType().toString())
                            .terminal_action_status(LogStatus.INITIATED)
                            .type(LogType.TERMINAL_ACTION)
                            .build());

    try {
      doGetStatus(externalTerminal, delegate, true);
    } catch (Exception e) {
      MPALogging.log("Something went wrong during retrieve open preauthorisations: " + e);
      // Unlike the other wrappers, this one reports the setup failure only through the Error
      // overload of onError.
      delegate.onError(new Error(TERMINAL_CONNECTION_LOST));
    }
  }

  /**
   * Logs the card circuits action and turns a setup exception into TERMINAL_CONNECTION_LOST on
   * both onError overloads.
   */
  private void returnCardCircuits(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    ElkLogger.instance()
        .log(
            LogRequest.builder()
                .terminal_action_type("card circuits")
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

    try {
      doGetCardCircuits(externalTerminal, delegate);
    } catch (Exception e) {
      MPALogging.log("Something went wrong during get status: " + e);
      delegate.onError(TERMINAL_CONNECTION_LOST);
      delegate.onError(new Error(TERMINAL_CONNECTION_LOST));
    }
  }

  /**
   * Writes no log entry of its own, because transactionOverview has already logged before checking
   * the shift number.
   */
  private void returnGetTransactionOverview(
      ExternalTerminal externalTerminal, TerminalDelegate delegate) {

    try {
      // false means the reconciliation only reports the period and does not close it.
      doReconciliation(externalTerminal, delegate, false);
    } catch (Exception e) {
      MPALogging.log("Something went wrong during retrieving the transaction overview: " + e);
      delegate.onError(TERMINAL_CONNECTION_LOST);
      delegate.onError(new Error(TERMINAL_CONNECTION_LOST));
    }
  }

  private void returnPerformPeriodClosing(
      ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    ElkLogger.instance()
        .log(
            LogRequest.builder()
                .terminal_action_type("period closing")
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

    try {
      // true makes the same reconciliation machine close the period, which is the only difference
      // from the transaction overview.
      doReconciliation(externalTerminal, delegate, true);
    } catch (Exception e) {
      MPALogging.log("Something went wrong during performing period closing: " + e);
      delegate.onError(TERMINAL_CONNECTION_LOST);
      delegate.onError(new Error(TERMINAL_CONNECTION_LOST));
    }
  }

  private void returnPerformPartialPeriodClosing(
      ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    ElkLogger.instance()
        .log(
            LogRequest.builder()
                .terminal_action_type("partial period closing")
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

    try {
      // Uses the partial reconciliation machine, which takes the shift number but no closure flag.
      doPartialReconciliationWithClosure(externalTerminal, delegate);
    } catch (Exception e) {
      MPALogging.log("Something went wrong during performing period closing: " + e);
      delegate.onError(TERMINAL_CONNECTION_LOST);
      delegate.onError(new Error(TERMINAL_CONNECTION_LOST));
    }
  }

  /**
   * Always creates a new communication delegate with the 150 s timeout, even when the terminal
   * carries its own.
   */
  private void doTerminalAdministrationOperation(
          ExternalTerminal externalTerminal,
          TerminalAdministrationRequest terminalAdministrationRequest,
          TerminalDelegate delegate) {
    ElkLogger.instance()
            .log(
                    LogRequest.builder()
                            .terminal_action_type("terminal administration")
                            .protocol(externalTerminal.terminalType().toString())
                            .terminal_action_status(LogStatus.INITIATED)
                            .type(LogType.TERMINAL_ACTION)
                            .build());

    OpiConnectionManager opiConnectionManager =
            connectionManager.getConnectionManager(
                    delegate, externalTerminal, executorService, OpiDialect.OPI_NL);

    // Connection errors from this delegate go straight to the caller's delegate, not through a
    // multicaster as in abort.
    OpiCommunicationDelegate cloudSocket =
            opiConnectionManager.createOpiCommunicationDelegate(
                    delegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
    stateMachineManager.startStateMachine(
            executorService,
            new TerminalAdministrationStateMachine.Builder()
                    .initialiseAsAdministrationFlow(
                            new OpiPaymentAdministrationDelegate<>(delegate, executorService))
                    .opiCommunicationDelegate(cloudSocket)
                    .workstationId(Workstation.id(externalTerminal.workstationId()))
                    .logger(stateMachineManager.createLogger())
                    .administrationRequest(terminalAdministrationRequest)
                    .xmlMapper()
                    .languageCode(externalTerminal.languageCode())
                    .terminal(externalTerminal)
                    .build(),
            opiConnectionManager,
            delegate);
  }

  /**
   * Logs "display start menu", then starts StartMenuStateMachine on a newly created communication
   * delegate.
   */
  private void doDisplayStartMenu(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    ElkLogger.instance()
        .log(
            LogRequest.builder()
                .terminal_action_type("display start menu")
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

    OpiConnectionManager opiConnectionManager =
        connectionManager.getConnectionManager(
            delegate, externalTerminal, executorService, OpiDialect.OPI_NL);

    OpiCommunicationDelegate cloudSocket =
        opiConnectionManager.createOpiCommunicationDelegate(
            delegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
    stateMachineManager.startStateMachine(
        executorService,
        new StartMenuStateMachine.Builder()
            .initialiseAsAdministrationFlow(
                new OpiPaymentAdministrationDelegate<>(delegate, executorService))
            .opiCommunicationDelegate(cloudSocket)
            .workstationId(Workstation.id(externalTerminal.workstationId()))
            .logger(stateMachineManager.createLogger())
            .xmlMapper()
            .languageCode(externalTerminal.languageCode())
            .terminal(externalTerminal)
            .build(),
        opiConnectionManager,
        delegate);
  }

  /**
   * The flag goes to the state machine as requestListOfOpenPreAuthorisations. No language code is
   * set on this builder, unlike most other flows here.
   */
  private void doGetStatus(
      ExternalTerminal externalTerminal, TerminalDelegate delegate, boolean requestListOfOpenPreAuthorisations) {
    OpiConnectionManager opiConnectionManager =
        connectionManager.getConnectionManager(
            delegate, externalTerminal, executorService, OpiDialect.OPI_NL);

    OpiCommunicationDelegate cloudSocket =
        opiConnectionManager.createOpiCommunicationDelegate(
            delegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
    stateMachineManager.startStateMachine(
        executorService,
        new StatusStateMachine.Builder()
            .initialiseAsAdministrationFlow(
                new OpiPaymentAdministrationDelegate<>(delegate, executorService))
            .opiCommunicationDelegate(cloudSocket)
            .workstationId(Workstation.id(externalTerminal.workstationId()))
            .logger(stateMachineManager.createLogger())
            .requestListOfOpenPreAuthorisations(requestListOfOpenPreAuthorisations)
            .terminal(externalTerminal)
            .xmlMapper()
            .build(),
        opiConnectionManager,
        delegate);
  }

  private void doReprintTicket(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    OpiConnectionManager opiConnectionManager =
        connectionManager.getConnectionManager(
            delegate, externalTerminal, executorService, OpiDialect.OPI_NL);
    // Uses the terminal's own communication delegate whenever one is set, whatever the access
    // type. The cloud-only flows above also require TerminalAccessedBy.CLOUD.
    OpiCommunicationDelegate cloudListener =
        externalTerminal.communicationDelegate() != null
            ? externalTerminal.communicationDelegate()
            : opiConnectionManager.createOpiCommunicationDelegate(
                delegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
    // The ticket reprint machine also gets the connection manager as its socketManager, which the
    // status and menu machines do not get.
    stateMachineManager.startStateMachine(
        executorService,
        new TicketReprintOpiNlStateMachine.Builder()
            .initialiseAsAdministrationFlow(
                new OpiPaymentAdministrationDelegate<>(delegate, executorService))
            .opiCommunicationDelegate(cloudListener)
            .socketManager(opiConnectionManager)
            .workstationId(Workstation.id(externalTerminal.workstationId()))
            .logger(stateMachineManager.createLogger())
            .terminal(externalTerminal)
            .xmlMapper()
            .build(),
        opiConnectionManager,
        delegate);
  }

  private void doRepeatLastMessage(
      ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    OpiConnectionManager opiConnectionManager =
        connectionManager.getConnectionManager(
            delegate, externalTerminal, executorService, OpiDialect.OPI_NL);
    // Same rule as doReprintTicket: any communication delegate carried by the terminal takes
    // precedence over a new 150 s one.
    OpiCommunicationDelegate cloudListener =
        externalTerminal.communicationDelegate() != null
            ? externalTerminal.communicationDelegate()
            : opiConnectionManager.createOpiCommunicationDelegate(
                delegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
    // Also receives the connection manager as socketManager. Its success callback is what the
    // recovery proxy inspects first.
    stateMachineManager.startStateMachine(
        executorService,
        new RepeatLastMessageOpiNlStateMachine.Builder()
            .initialiseAsAdministrationFlow(
                new OpiPaymentAdministrationDelegate<>(delegate, executorService))
            .opiCommunicationDelegate(cloudListener)
            .socketManager(opiConnectionManager)
            .workstationId(Workstation.id(externalTerminal.workstationId()))
            .logger(stateMachineManager.createLogger())
            .terminal(externalTerminal)
            .xmlMapper()
            .build(),
        opiConnectionManager,
        delegate);
  }

  /**
   * Logs "read mifare uid" and converts a setup exception into TERMINAL_CONNECTION_LOST on both
   * onError overloads of the TokenDelegate.
   */
  private void returnCardUID(ExternalTerminal externalTerminal, TokenDelegate delegate) {
    ElkLogger.instance()
        .log(
            LogRequest.builder()
                .terminal_action_type("read mifare uid")
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

    try {
      doReadCardUID(externalTerminal, delegate);
    } catch (Exception e) {
      MPALogging.log("Something went wrong during the reprint ticket: " + e);
      delegate.onError(TERMINAL_CONNECTION_LOST);
      delegate.onError(new Error(TERMINAL_CONNECTION_LOST));
    }
  }

  /**
   * The token flow is initialised with the raw TokenDelegate rather than an
   * OpiPaymentAdministrationDelegate, so its callbacks are not routed through this service's
   * executor wrapper.
   */
  private void doReadCardUID(ExternalTerminal externalTerminal, TokenDelegate delegate) {
    OpiConnectionManager opiConnectionManager =
        connectionManager.getConnectionManager(
            delegate, externalTerminal, executorService, OpiDialect.OPI_NL);

    OpiCommunicationDelegate cloudSocket =
        opiConnectionManager.createOpiCommunicationDelegate(
            delegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
    stateMachineManager.startStateMachine(
        executorService,
        new ReadUIDStateMachine.Builder()
            .initialiseAsTokenFlow(delegate)
            .opiCommunicationDelegate(cloudSocket)
            .workstationId(Workstation.id(externalTerminal.workstationId()))
            .logger(stateMachineManager.createLogger())
            .xmlMapper()
            .languageCode(externalTerminal.languageCode())
            .terminal(externalTerminal)
            .build(),
        opiConnectionManager,
        delegate);
  }

  /**
   * Public, and it does the logging and exception handling that the private return* helpers do
   * elsewhere, while returnDisplaySubMenu does the actual work.
   */
  public void doDisplaySubMenu(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    ElkLogger.instance()
        .log(
            LogRequest.builder()
                .terminal_action_type("display sub menu")
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

    try {
      returnDisplaySubMenu(externalTerminal, delegate);
    } catch (Exception e) {
      MPALogging.log("Something went wrong during show sub menu: " + e);
      // Only the bare MAPIError onError overload is called here, not the Error-wrapped one used by
      // most other wrappers.
      delegate.onError(TERMINAL_CONNECTION_LOST);
    }
  }

  private void returnDisplaySubMenu(
      ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    OpiConnectionManager opiConnectionManager =
        connectionManager.getConnectionManager(
            delegate, externalTerminal, executorService, OpiDialect.OPI_NL);

    // Always a newly created communication delegate with the 150 s timeout, regardless of what the
    // terminal carries.
    OpiCommunicationDelegate cloudListener =
        opiConnectionManager.createOpiCommunicationDelegate(
            delegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
    stateMachineManager.startStateMachine(
        executorService,
        new SubMenuStateMachine.Builder()
            .initialiseAsAdministrationFlow(
                new OpiPaymentAdministrationDelegate<>(delegate, executorService))
            .opiCommunicationDelegate(cloudListener)
            .workstationId(Workstation.id(externalTerminal.workstationId()))
            .logger(stateMachineManager.createLogger())
            .terminal(externalTerminal)
            .xmlMapper()
            .build(),
        opiConnectionManager,
        delegate);
  }

  /**
   * Shared by transactionOverview and periodClosing. withClosure decides whether the period is
   * closed, and the shift number comes from the terminal.
   */
  private void doReconciliation(
      ExternalTerminal externalTerminal, TerminalDelegate delegate, boolean withClosure) {
    OpiConnectionManager opiConnectionManager =
        connectionManager.getConnectionManager(
            delegate, externalTerminal, executorService, OpiDialect.OPI_NL);

    OpiCommunicationDelegate cloudSocket =
        opiConnectionManager.createOpiCommunicationDelegate(
            delegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
    stateMachineManager.startStateMachine(
        executorService,
        new ReconciliationStateMachine.Builder()
            .initialiseAsAdministrationFlow(
                new OpiPaymentAdministrationDelegate<>(delegate, executorService))
            .opiCommunicationDelegate(cloudSocket)
            .workstationId(Workstation.id(externalTerminal.workstationId()))
            .logger(stateMachineManager.createLogger())
            .xmlMapper()
            .withClosure(withClosure)
            .shiftNumber(externalTerminal.shiftNumber())
            .terminal(externalTerminal)
            .build(),
        opiConnectionManager,
        delegate);
  }

  private void doPartialReconciliationWithClosure(
      ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    OpiConnectionManager opiConnectionManager =
        connectionManager.getConnectionManager(
            delegate, externalTerminal, executorService, OpiDialect.OPI_NL);

    // Follows the cloud rule: the terminal's own delegate is used only for cloud access when one
    // is set, otherwise a new 150 s delegate.
    OpiCommunicationDelegate cloudSocket =
        TerminalAccessedBy.CLOUD.equals(externalTerminal.terminalAccessedBy())
            && externalTerminal.communicationDelegate() != null
            ? externalTerminal.communicationDelegate()
            : opiConnectionManager.createOpiCommunicationDelegate(
                delegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
    // Sends the terminal's shift number with no null check on this path, unlike
    // transactionOverview.
    stateMachineManager.startStateMachine(
        executorService,
        new PartialReconciliationWithClosureStateMachine.Builder()
            .initialiseAsAdministrationFlow(
                new OpiPaymentAdministrationDelegate<>(delegate, executorService))
            .opiCommunicationDelegate(cloudSocket)
            .workstationId(Workstation.id(externalTerminal.workstationId()))
            .logger(stateMachineManager.createLogger())
            .xmlMapper()
            .shiftNumber(externalTerminal.shiftNumber())
            .terminal(externalTerminal)
            .build(),
        opiConnectionManager,
        delegate);
  }

  private void doRecoverPayment(
      ExternalTerminal externalTerminal, String paymentRequestId, TerminalDelegate delegate) {
    ElkLogger.instance()
        .log(
            LogRequest.builder()
                .terminal_action_type("recover payment")
                .protocol(externalTerminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());

    // The caller never sees the repeat-last-message result directly. The proxy decides whether to
    // continue with a ticket reprint and what to report in the end.
    returnLastMessage(externalTerminal, proxyTerminalDelegate(externalTerminal, paymentRequestId, delegate));
  }

  /**
   * Runs CardCircuitStateMachine on a newly created 150 s communication delegate, reporting
   * through the usual administration wrapper.
   */
  private void doGetCardCircuits(
          ExternalTerminal externalTerminal, TerminalDelegate delegate) {
    OpiConnectionManager opiConnectionManager =
        connectionManager.getConnectionManager(
            delegate, externalTerminal, executorService, OpiDialect.OPI_NL);

    OpiCommunicationDelegate cloudSocket =
        opiConnectionManager.createOpiCommunicationDelegate(
            delegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
    stateMachineManager.startStateMachine(
        executorService,
        new CardCircuitStateMachine.Builder()
            .initialiseAsAdministrationFlow(
                new OpiPaymentAdministrationDelegate<>(delegate, executorService))
            .opiCommunicationDelegate(cloudSocket)
            .workstationId(Workstation.id(externalTerminal.workstationId()))
            .logger(stateMachineManager.createLogger())
            .terminal(externalTerminal)
            .xmlMapper()
            .build(),
        opiConnectionManager,
        delegate);
  }

  // The first success holds the repeated last message; when its request id matches, the last
  // ticket is fetched through this same proxy and the stored result is passed on afterwards.
  TerminalDelegate proxyTerminalDelegate(
      ExternalTerminal externalTerminal,
      String paymentRequestId,
      TerminalDelegate terminalDelegate) {

    // A one-element array lets the anonymous delegate below store the first success, since
    // captured locals must be effectively final. It stays null until a success arrives and is
    // never reset.
    final PaymentAdministrationResult[] resultState = new PaymentAdministrationResult[1];

    // Assigned to the field before it is returned. The timer task below passes the proxy that
    // scheduled it to returnLastTicket.
    proxyTerminalDelegate =
        new TerminalDelegate() {
          @Override
          public void onPaymentAdministrationSuccess(PaymentAdministrationResult result) {
            // An empty slot means this is the repeat-last-message result. The ticket reprint's
            // later success finds the slot filled and takes the else branch.
            if (resultState[0] == null) {
              resultState[0] = result;

              boolean areRequestIDsEqual = areRequestIdsEqual(result, paymentRequestId);
              // When the ids differ, recovery ends here: the mismatch is logged as completed and
              // the caller gets REQUEST_ID_NOT_EQUAL. The stored result is kept but nothing else
              // is started.
              if (!areRequestIDsEqual) {
                ElkLogger.instance()
                    .log(
                        LogRequest.builder()
                            .terminal_action_type("recover payment")
                            .protocol(externalTerminal.terminalType().toString())
                            .terminal_action_result(REQUEST_ID_NOT_EQUAL.toString())
                            .terminal_action_status(LogStatus.COMPLETED)
                            .type(LogType.TERMINAL_ACTION)
                            .build());

                terminalDelegate.onError(new Error(REQUEST_ID_NOT_EQUAL));
              } else {
                // When the ids match, the ticket reprint is scheduled 2000 ms, or 2 s, later on a
                // java.util.Timer thread. It uses the proxy, so its callbacks come back into this
                // object.
                final TerminalDelegate proxy = this;
                Timer myTimer = new Timer();
                myTimer.schedule(
                    new TimerTask() {
                      @Override
                      public void run() {
                        myTimer.cancel();
                        returnLastTicket(externalTerminal, proxy);
                      }
                    },
                    2000L);
              }
            } else {
              // The log records the state of the ticket flow's result, but the caller is given the
              // stored repeat-last-message result. Example: the first success R1 has a matching
              // request id; 2 s later the reprint succeeds with R2; the caller receives R1.
              ElkLogger.instance()
                  .log(
                      LogRequest.builder()
                          .terminal_action_type("recover payment")
                          .protocol(externalTerminal.terminalType().toString())
                          .terminal_action_result(result.state().toString())
                          .terminal_action_status(LogStatus.COMPLETED)
                          .type(LogType.TERMINAL_ACTION)
                          .build());

              terminalDelegate.onPaymentAdministrationSuccess(resultState[0]);
            }
          }

          @Override
          public void onError(Error error) {
            ElkLogger.instance()
                .log(
                    LogRequest.builder()
                        .terminal_action_type("recover payment")
                        .protocol(externalTerminal.terminalType().toString())
                        .terminal_action_result(
                            (error.result() != null ? error.result().state() : ResultState.FAILURE)
                                .toString())
                        .terminal_action_status(LogStatus.COMPLETED)
                        .type(LogType.TERMINAL_ACTION)
                        .build());

            // A stored result means the repeat-last-message flow succeeded, so this error comes
            // from the later ticket reprint or a later callback, and the recovered payment is not
            // lost.
            if (resultState[0] != null) {

              if (error.result() instanceof PaymentAdministrationResult) {
                // A reprint that ends in plain FAILURE is still reported as success with the
                // recovered payment. Any other state is forwarded as an error, with the recovered
                // payment attached as its inner result.
                if (ResultState.FAILURE.equals(error.result().state())) {
                  terminalDelegate.onPaymentAdministrationSuccess(resultState[0]);
                } else {
                  ((PaymentAdministrationResult) error.result()).result(resultState[0]);
                  terminalDelegate.onError(error);
                }
              } else {
                // An error without a result gets a new FAILURE result that wraps the recovered
                // payment, so the caller can still read it from the error.
                if (error.result() == null) {
                  PaymentAdministrationResult result =
                      PaymentAdministrationResult.failure(ResultState.FAILURE);
                  result.result(resultState[0]);
                  error.result(result);
                  terminalDelegate.onError(error);
                } else {
                  // A result of another type is forwarded unchanged, without the recovered payment
                  // attached.
                  terminalDelegate.onError(error);
                }
              }
            } else {
              // Nothing stored yet means the repeat-last-message flow itself failed, so the error
              // is passed on unchanged.
              terminalDelegate.onError(error);
            }
          }

          // Receipt, journal and signature callbacks from both chained flows pass straight to the
          // caller's delegate, so the reprinted ticket's receipts reach the caller as usual.
          @Override
          public void printCustomerReceiptAndSignature(PaymentReceipt receipt) {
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
          public void storeEJournal(String eJournal) {
            terminalDelegate.storeEJournal(eJournal);
          }

          @Override
          public void eReceipt(EReceiptRequest eReceiptRequest) {
            terminalDelegate.eReceipt(eReceiptRequest);
          }

          // Prompts for identification and signatures are forwarded with the flow's own Callback,
          // so the caller answers the state machine directly.
          @Override
          public void askCustomerIdentification(Callback callback) {
            terminalDelegate.askCustomerIdentification(callback);
          }

          @Override
          public void askCustomerSignature(Callback callback) {
            terminalDelegate.askCustomerSignature(callback);
          }

          @Override
          public void askMerchantSignature(Callback callback) {
            terminalDelegate.askMerchantSignature(callback);
          }
        };
    return proxyTerminalDelegate;
  }

  /**
   * The inner result must be a PaymentResult with a non-null request id; otherwise the ids are
   * treated as not equal. The comparison is exact, so "A1" and "a1" do not match.
   */
  boolean areRequestIdsEqual(PaymentAdministrationResult result, String paymentRequestId) {
    if (!(result.result() instanceof PaymentResult)) {
      return false;
    }
    PaymentResult paymentResult = (PaymentResult) result.result();
    return paymentResult.requestId() != null && paymentResult.requestId().equals(paymentRequestId);
  }
}
