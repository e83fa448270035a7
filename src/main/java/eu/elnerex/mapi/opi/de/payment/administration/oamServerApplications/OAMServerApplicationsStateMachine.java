/*
 * Asks the terminal for its OAM server applications over a single-socket OPI connection and
 * reports the outcome to a TerminalDelegate. oamServerApplications() registers for OPI events and
 * connects, and connected() sends the service request. received() parses the reply into a
 * ServiceResponse, and handleMessageReceived() routes it to the success or failure state by its
 * overall result. Connection failures, lost connections and timeouts set an error and go to the
 * error state. Every outcome state moves on to FINALISING, which disconnects and unregisters.
 */
package eu.elnerex.mapi.opi.de.payment.administration.oamServerApplications;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

public class OAMServerApplicationsStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, PaymentResult, Void> implements Channel0Client.Delegate {

    /**
     * Set by received() only when the reply is recognised as a service response; the outcome
     * states read it.
     */
    private ServiceResponse serviceResponse;

    public OAMServerApplicationsStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal) {
        super(xmlSerializer, opiService, terminal);
    }

    /**
     * Must be called first, since it stores the delegate and registers for events before
     * connecting.
     */
    public void oamServerApplications(final TerminalDelegate delegate) {
        MPALogging.log("Repeat last payment started");
        this.delegate = delegate;
        opiService.addDelegate(this);

        moveTo(State.CONNECT_TO_TERMINAL);
    }

    @Override
    protected void runState() {
        // Each state change is logged before its handler runs.
        MPALogging.log("Handling state: " + state);

        switch (state) {
            case CONNECT_TO_TERMINAL -> connectToTerminal();
            case OAM_SERVER_APPLICATIONS -> oamServerApplications();
            case COMMUNICATE_SUCCESS_STATE -> communicateSuccessState();
            case COMMUNICATE_ERROR_STATE -> communicateErrorState();
            case COMMUNICATE_FAILURE_STATE -> communicateFailureState();
            case FINALISING -> finalising();
        }
    }

    private void communicateFailureState() {
        androidMainLoopSchedulerInstance.execute(() -> {
            // Only the overall result state of the response is passed on, not the whole response.
            final PaymentAdministrationResult result = PaymentAdministrationResult.failure(serviceResponse.overallResult());
            delegate.onPaymentAdministrationError(result);
            delegate.onError(new Error(MAPIError.FAILED_TO_CONNECT_TO_TERMINAL, result));
        });
        moveTo(State.FINALISING);
    }

    private void communicateErrorState() {
        // The error description is logged before the delegate is told, and the machine then always
        // finalises.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("oam server applications")
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            delegate.onError(new Error(error));
        });
        moveTo(State.FINALISING);
    }

    private void finalising() {
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void oamServerApplications() {
        sendXmlMessageToTerminal(toXml(ServiceRequest.oamServerApplications(workstationId,
                SocketMode.SINGLE, terminal)));
    }

    private void communicateSuccessState() {
        // successCallback receives the whole service response wrapped as a success result.
        successCallback(PaymentAdministrationResult.success(serviceResponse));
        moveTo(State.FINALISING);
    }

    @Override
    protected void handleMessageReceived() {
        if (serviceResponse == null) {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(State.COMMUNICATE_ERROR_STATE);
            return;
        }
        // The overall result is logged first. Only SUCCESS leads to the success state, and any
        // other value leads to the failure state.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("oam server applications")
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(serviceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(State.COMMUNICATE_FAILURE_STATE);
        }
    }

    @Override
    public void received(final String response) {
        this.response = response;
        // A reply that is not a service response leaves serviceResponse unchanged and records
        // RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL instead.
        if (isServiceResponse(response)) {
            serviceResponse = fromXml(response, ServiceResponse.class);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
        }
        // The latch is counted down on both branches, so the waiting step is released whether or
        // not the reply was parsed.
        latchCountdown();
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // A recorded timeout is not overwritten, so a disconnect that follows t2Timeout does not
        // trigger a second error report.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            moveTo(State.COMMUNICATE_ERROR_STATE);
        }
    }
    @Override
    public void t2Timeout() {
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connected() {
        // The request is sent only once the connection is established.
        moveTo(State.OAM_SERVER_APPLICATIONS);
    }
}
