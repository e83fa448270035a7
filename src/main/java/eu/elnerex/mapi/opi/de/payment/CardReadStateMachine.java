/*
 * Drives a card read. readCard registers the machine on the shared OpiService and starts a
 * connect, and connected() moves it to sending the CardRead request. Each message from the
 * terminal comes in through received() and handleMessageReceived. A CardServiceResponse ends the
 * flow, and other messages go to the base class, which presumably leads to the device-request
 * states here. Every outcome is posted to the CardReadDelegate on the main-loop scheduler, and the
 * machine then removes itself from the service.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.CardReadRequest;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.CardReadResult;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;

/**
 * A card read: sends the CardRead request, shows the terminal's display output, and reports the
 * card (or the terminal's refusal) from the CardServiceResponse. The connection stays open for a
 * payment after the card read.
 */
public class CardReadStateMachine extends OpiOutputStateMachine<CardReadDelegate> implements Channel0Client.Delegate {

    private final CardReadRequest cardReadRequest;
    private CardServiceResponse cardServiceResponse;

    public CardReadStateMachine(XmlSerializer serializer, OpiService opiService, ExternalTerminal terminal, CardReadRequest cardReadRequest) {
        super(serializer, opiService, terminal);
        this.cardReadRequest = cardReadRequest;
    }

    public void readCard(CardReadDelegate delegate) {
        this.delegate = delegate;
        opiService.addDelegate(this);
        // Register before connecting: connect() reports connected() or connectionFailed() only to
        // delegates already on the service.
        moveTo(State.CONNECT_TO_TERMINAL);
    }

    @Override
    protected void runState() {
        switch (state) {
            case CONNECT_TO_TERMINAL -> connectToTerminal();
            // SINGLE makes the request carry ElmeTunnelCallback="true", so the terminal's device
            // requests come back on this same connection.
            case REQUEST_CARD_READ -> sendXmlMessageToTerminal(toXml(CardServiceRequest.cardRead(cardReadRequest, workstationId, SocketMode.SINGLE, terminal)));
            // Only cashier or customer display output is shown. A printer output, an input prompt
            // or a missing request gets an immediate Success reply with no input.
            case DEVICE_REQUEST_RECEIVED -> moveTo(deviceRequest != null && deviceRequest.isDisplayOut() ? State.DISPLAY_OUTPUT : State.SEND_DEVICE_RESPONSE);
            case DISPLAY_OUTPUT -> displayOutput();
            case SEND_DEVICE_RESPONSE -> sendXmlMessageToTerminal(toXml(DeviceResponse.from(deviceRequest, null, false, workstationId)));
            case CARD_SERVICE_RESPONSE_RECEIVED -> {
                if (ResultState.SUCCESS.equals(cardServiceResponse.overallResult())) {
                    // The result starts with the card built from the Authorisation (null when no
                    // CardCircuit came), and copyTo adds the response's other fields.
                    CardReadResult result = cardServiceResponse.copyTo(CardReadResult.builder().card(cardServiceResponse.card()).build());
                    androidMainLoopSchedulerInstance.execute(() -> delegate.onSuccess(result));
                } else {
                    ResultState state = cardServiceResponse.overallResult();
                    androidMainLoopSchedulerInstance.execute(() -> delegate.onFailure(state));
                }
                // Only the delegate is removed, so the connection stays open. The error branch
                // below disconnects as well.
                opiService.removeDelegate(this);
            }
            case COMMUNICATE_ERROR_STATE -> {
                // Copied into a local so the posted task reports the error as it is now, not as
                // the field may be when the task runs.
                MAPIError reported = error;
                androidMainLoopSchedulerInstance.execute(() -> delegate.onError(new Error(reported)));
                opiService.disconnect();
                opiService.removeDelegate(this);
            }
            default -> {
            }
        }
    }

    @Override
    protected void handleMessageReceived() {
        if (isCardServiceResponse(response)) {
            cardServiceResponse = fromXml(response, CardServiceResponse.class);
            // fromXml giving null means the XML could not be read as a CardServiceResponse, which
            // is reported as its own error.
            if (cardServiceResponse == null) {
                error = MAPIError.CARD_SERVICE_RESPONSE_DESERIALIZATION_FAILED;
                moveTo(State.COMMUNICATE_ERROR_STATE);
            } else {
                moveTo(State.CARD_SERVICE_RESPONSE_RECEIVED);
            }
        } else {
            super.handleMessageReceived();
        }
    }

    @Override
    public void connected() {
        moveTo(State.REQUEST_CARD_READ);
    }

    @Override
    public void received(String xml) {
        // Runs on the channel's reader thread: it only stores the message and calls
        // latchCountdown, and handleMessageReceived reads response from there.
        response = xml;
        latchCountdown();
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // After a T2 time-out the error state already reports RESPONSE_TIMEOUT. A connection lost
        // afterwards must not replace that error or trigger a second pass.
        if (!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
            error = MAPIError.TERMINAL_CONNECTION_LOST;
            latchCountdown();
        }
    }

    @Override
    public void t2Timeout() {
        error = MAPIError.RESPONSE_TIMEOUT;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }
}
