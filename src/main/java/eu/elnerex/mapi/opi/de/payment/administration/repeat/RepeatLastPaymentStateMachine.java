/*
 * Asks the payment terminal to repeat its last card service message and reports the earlier
 * payment's outcome to a TerminalDelegate. repeatLastPayment registers the machine with OpiService
 * and starts at CONNECT_TO_TERMINAL. connected() then sends the repeat request, received() parses
 * the reply into cardServiceResponse, and handleMessageReceived routes on its overall result.
 * Busy, unavailable or timed-out replies disconnect and reconnect on a shared Timer up to a fixed
 * count; connection callbacks and other results go to the error or failure states. Every path ends
 * in FINALISING, which disconnects and unregisters the machine.
 */
package eu.elnerex.mapi.opi.de.payment.administration.repeat;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.CardServiceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

import hidden.org.apache.commons.lang3.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class RepeatLastPaymentStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, PaymentResult, Void> implements Channel0Client.Delegate {

    /**
     * Last parsed terminal reply, read by the success, failure and error states; it stays null
     * until a card service response arrives.
     */
    private CardServiceResponse cardServiceResponse;

    private final Timer timer = new Timer();
    /**
     * Counts retry attempts, not messages: it starts at 5 and each timer run counts down once, so
     * runs one to four leave 4, 3, 2, 1 and reconnect, and run five leaves 0. It is never reset,
     * so the limit covers the machine's whole life.
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(5);

    public RepeatLastPaymentStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal externalTerminal) {
        super(xmlSerializer, opiService, externalTerminal);
    }

    /**
     * The delegate must be set before moveTo because every later state reports through it.
     */
    public void repeatLastPayment(TerminalDelegate delegate) {
        MPALogging.log("Repeat last payment started");

        this.delegate = delegate;
        opiService.addDelegate(this);
        moveTo(State.CONNECT_TO_TERMINAL);
    }

    @Override
    protected void runState() {
        MPALogging.log("Handling state: " + state);

        switch (state) {
            case CONNECT_TO_TERMINAL -> connectToTerminal();
            case REQUEST_REPEAT_LAST_PAYMENT -> requestRepeatLastPayment();
            case COMMUNICATE_SUCCESS_STATE -> communicateSuccessState();
            case COMMUNICATE_ERROR_STATE -> communicateErrorState();
            case COMMUNICATE_FAILURE_STATE -> communicateFailureState();
            case FINALISING -> finalising();
        }
    }

    @Override
    protected void handleMessageReceived() {
        if (cardServiceResponse == null) {
            moveTo(State.COMMUNICATE_ERROR_STATE);
            return;
        }

        // Logs the terminal's overall result before branching; only SUCCESS counts as success, and
        // every other result goes to the failure state, which chooses between retry and final
        // failure.
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("repeat last message")
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(cardServiceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        if (ResultState.SUCCESS.equals(cardServiceResponse.overallResult())) {
            moveTo(State.COMMUNICATE_SUCCESS_STATE);
        } else {
            moveTo(State.COMMUNICATE_FAILURE_STATE);
        }
    }

    @Override
    public void received(String response) {
        this.response = response;

        if (isCardServiceResponse(response)) {
            // Only card service responses are parsed; anything else records
            // RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL and leaves cardServiceResponse unchanged
            // before the latch is counted down.
            cardServiceResponse = fromXml(response, CardServiceResponse.class);
        } else {
            error = MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
        }

        latchCountdown();
    }

    @Override
    public void connectionFailed() {
        error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
        moveTo(State.COMMUNICATE_ERROR_STATE);
    }

    @Override
    public void connectionLost() {
        // Skipping the timeout case keeps RESPONSE_TIMEOUT as the reported error and avoids a
        // second move to the error state when the connection drops after a timeout.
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
        moveTo(State.REQUEST_REPEAT_LAST_PAYMENT);
    }

    private void communicateFailureState() {

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("repeat last message")
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(cardServiceResponse.overallResult().toString())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        // These three results are treated as passing terminal conditions: the user sees a retry
        // message and the request is sent again on a new connection. Any other non-success result
        // is final.
        if ((ResultState.DEVICE_UNAVAILABLE.equals(cardServiceResponse.overallResult()) ||
                ResultState.BUSY.equals(cardServiceResponse.overallResult()) ||
                ResultState.TIMED_OUT.equals(cardServiceResponse.overallResult()))) {
            notifyAboutRetry();
            retryRepeatLastMessage();
        } else {
            androidMainLoopSchedulerInstance.execute(() -> {
                // The delegate gets the failure twice, once as an administration error and once as
                // an Error carrying REPEAT_LAST_PAYMENT_FAILED and the same result.
                PaymentAdministrationResult result = PaymentAdministrationResult.failure(cardServiceResponse.overallResult());
                delegate.onPaymentAdministrationError(result);
                delegate.onError(new Error(MAPIError.REPEAT_LAST_PAYMENT_FAILED, result));
            });

            moveTo(State.FINALISING);
        }
    }

    private void communicateErrorState() {
        // Covers paths that arrive with no recorded error, such as the retry limit being reached
        // after a retryable result.
        if (ObjectUtils.isEmpty(error)) {
            error = MAPIError.REPEAT_LAST_PAYMENT_FAILED;
        }

        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("repeat last message")
                .protocol(terminal.terminalType().toString())
                .terminal_action_result(error.description())
                .terminal_action_status(LogStatus.COMPLETED)
                .type(LogType.TERMINAL_ACTION)
                .build());

        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.onError(error);
            // The second Error carries the terminal's overall result when a reply was parsed; a
            // connection failure before any reply has no response, so only the plain Error is
            // sent.
            if (ObjectUtils.isNotEmpty(cardServiceResponse) && ObjectUtils.isNotEmpty(cardServiceResponse.overallResult())) {
                delegate.onError(new Error(error, PaymentAdministrationResult.failure(cardServiceResponse.overallResult())));
            } else {
                delegate.onError(new Error(error));
            }
        });

        moveTo(State.FINALISING);
    }

    private void notifyAboutRetry() {
        // The same retry text goes out both as an option list and as a single TextLine, for
        // delegates that use either display callback.
        List<String> option = new ArrayList<>();
        option.add(MAPIError.RETRY_REPEAT_LAST_MESSAGE.description());
        androidMainLoopSchedulerInstance.execute(() -> {
            delegate.showTerminalOutput(option);
            delegate.showTerminalOutputLines(List.of(new TextLine(MAPIError.RETRY_REPEAT_LAST_MESSAGE.description())));
        });
    }

    private void retryRepeatLastMessage() {
        // The old connection is closed first so the later CONNECT_TO_TERMINAL opens a new one.
        opiService.disconnect();

        // Reconnects after ten seconds; the fifth retry reports an error instead.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                countDownLatch.countDown();

                if (countDownLatch.getCount() == 0) {
                    // Runs on the Timer thread and calls the error state directly rather than
                    // through moveTo.
                    communicateErrorState();
                } else {
                    moveTo(State.CONNECT_TO_TERMINAL);
                }
            }
        }, 10_000);
    }

    private void finalising() {
        timer.cancel();
        opiService.disconnect();
        opiService.removeDelegate(this);
    }

    private void requestRepeatLastPayment() {
        sendXmlMessageToTerminal(toXml(CardServiceRequest.repeatLastMessage(workstationId, SocketMode.SINGLE, terminal)));
    }

    private void communicateSuccessState() {
        // A successful repeat only means the terminal resent its message; the original header's
        // result decides which payment result is built. For example, an overall SUCCESS with a
        // failed original header still yields a success administration result wrapping
        // previousPaymentFailure.
        successCallback(PaymentAdministrationResult.success(ResultState.SUCCESS.equals(ResultState.from(cardServiceResponse.originalHeader().overallResult()))
                ? PaymentResult.previousPaymentSuccess(cardServiceResponse)
                : PaymentResult.previousPaymentFailure(cardServiceResponse)));
        moveTo(State.FINALISING);
    }

}
