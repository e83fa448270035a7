/*
 * Queries a payment terminal for its card reader status over an OPI connection and reports the
 * outcome to a CardReaderStatusDelegate. cardReaderStatus registers this object with opiService
 * and starts at CONNECT_TO_TERMINAL. The connected callback sends the status request, received
 * parses the reply into shared fields and releases the latch, and handleMessageReceived picks the
 * next state from what was parsed. The success, failure and error states post delegate callbacks
 * to the scheduler, and each then moves to FINALISING, which disconnects and unregisters.
 * Connection failure, connection loss and the T2 timeout jump straight to the error state with a
 * matching MAPIError.
 */
package eu.elnerex.mapi.opi.de.payment.administration.status;

import static eu.elnerex.mapi.core.MAPIError.CARD_READER_STATUS_FAILED;
import static eu.elnerex.mapi.core.MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
import static eu.elnerex.mapi.core.MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
import static eu.elnerex.mapi.core.MAPIError.RESPONSE_TIMEOUT;
import static eu.elnerex.mapi.core.MAPIError.TERMINAL_CONNECTION_LOST;
import static eu.elnerex.mapi.core.payment.SocketMode.SINGLE;
import static eu.elnerex.mapi.core.util.LogRequest.builder;
import static eu.elnerex.mapi.core.util.LogStatus.COMPLETED;
import static eu.elnerex.mapi.core.util.LogType.TERMINAL_ACTION;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_ERROR_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_FAILURE_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.CONNECT_TO_TERMINAL;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.FINALISING;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.REQUEST_CARD_READER_STATUS;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.SEND_DEVICE_RESPONSE;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.CardReaderResult;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;
import eu.elnerex.mapi.opi.de.payment.DeviceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;

public class CardReaderStatusStateMachine extends OpiStateMachine implements Channel0Client.Delegate {

   /**
    * Delegate callbacks are posted through this shared scheduler instance instead of being called
    * directly from the state handlers.
    */
   private final AndroidMainLoopScheduler androidMainLoopSchedulerInstance = AndroidMainLoopScheduler.instance();

   private CardReaderStatusDelegate delegate;
   /**
    * The error to report. It is set by the connection callbacks or by received, and read by
    * communicateErrorState and connectionLost.
    */
   private MAPIError error;
   /**
    * Raw text of the latest terminal message, kept so that handleMessageReceived can classify it
    * again after received has parsed it.
    */
   private String response;
   /**
    * Parsed terminal device request, which is echoed back in the device response.
    */
   private DeviceRequest deviceRequest;
   /**
    * Parsed service response; handleMessageReceived treats a null here as an unknown message.
    */
   private ServiceResponse serviceResponse;

   public CardReaderStatusStateMachine(XmlSerializer xmlSerialiser, OpiService opiService, ExternalTerminal terminal) {
      super(xmlSerialiser, opiService, terminal);
   }

   /**
    * The delegate must be stored and this object registered with opiService before moving to
    * CONNECT_TO_TERMINAL, because the connection callbacks and replies arrive through that
    * registration and report to the delegate.
    */
   public void cardReaderStatus(CardReaderStatusDelegate delegate) {
      MPALogging.log("Card reader status started");
      this.delegate = delegate;
      opiService.addDelegate(this);
      moveTo(CONNECT_TO_TERMINAL);
   }

   @Override
   protected void runState() {
      MPALogging.log("Handling state: " + state);
      // A state without a case here is ignored. FINALISING ends the run because its handler sets
      // no next state.
      switch (state) {
         case CONNECT_TO_TERMINAL -> connectToTerminal();
         case REQUEST_CARD_READER_STATUS -> requestCardReaderStatus();
         case COMMUNICATE_ERROR_STATE -> communicateErrorState();
         case COMMUNICATE_SUCCESS_STATE -> communicateSuccessState();
         case COMMUNICATE_FAILURE_STATE -> communicateFailureState();
         case SEND_DEVICE_RESPONSE -> sendDeviceResposne();
         case FINALISING -> finalising();
      }
   }

   private void sendDeviceResposne() {
      // Answers a terminal device request with a DeviceResponse built from the stored
      // deviceRequest and workstationId, passing null and false. This handler sets no next state.
      sendXmlMessageToTerminal(toXml(DeviceResponse.from(deviceRequest, null, false, workstationId)));
   }

   private void communicateFailureState() {
      // Reports a non-success service response twice, each in its own scheduler task: as onError
      // with CARD_READER_STATUS_FAILED wrapping a failure result, and as onFailure with a
      // separately built failure result.
      androidMainLoopSchedulerInstance.execute(() ->
         delegate.onError(
            new Error(CARD_READER_STATUS_FAILED, CardReaderResult.failure(serviceResponse)))
      );
      androidMainLoopSchedulerInstance.execute(() -> delegate.onFailure(CardReaderResult.failure(serviceResponse)));
      moveTo(FINALISING);
   }

   private void communicateSuccessState() {
      androidMainLoopSchedulerInstance.execute(() -> delegate.onSuccess(CardReaderResult.success(serviceResponse)));
      moveTo(FINALISING);
   }

   private void communicateErrorState() {
      // Logs the action with the error's description before notifying the delegate, so error must
      // already be set by the path that moved here.
      ElkLogger.instance().log(
         builder().terminal_action_type("card reader status")
            .protocol(terminal.terminalType().toString())
            .terminal_action_result(error.description())
            .terminal_action_status(COMPLETED)
            .type(TERMINAL_ACTION).build()
      );
      // Both onError overloads are called in one task, first with the raw MAPIError and then
      // wrapped in Error, so they run in that order.
      androidMainLoopSchedulerInstance.execute(() -> {
         delegate.onError(error);
         delegate.onError(new Error(error));
      });
      moveTo(FINALISING);
   }

   /**
    * Disconnects and unregisters this object from opiService. No next state is set, which ends the
    * run.
    */
   private void finalising() {
      opiService.disconnect();
      opiService.removeDelegate(this);
   }

   private void requestCardReaderStatus() {
      // Sent once the connected callback fires, using SINGLE socket mode and the configured
      // terminal.
      sendXmlMessageToTerminal(toXml(ServiceRequest.cardReaderStatus(workstationId, SINGLE, terminal)));
   }

   @Override
   protected void handleMessageReceived() {
      // A device request is answered with a device response. An unrecognised message is reported
      // as an error.
      if (isServiceResponse(response)) {
         // A service response that parsed to null is handled as an unknown message instead of
         // reaching the overallResult() calls below.
         if (serviceResponse == null) {
            error = RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
            moveTo(COMMUNICATE_ERROR_STATE);
            return;
         }
         ElkLogger.instance().log(
            LogRequest.builder().terminal_action_type("card reader status")
               .protocol(terminal.terminalType().toString())
               .terminal_action_result(serviceResponse.overallResult().toString())
               .terminal_action_status(COMPLETED)
               .type(TERMINAL_ACTION).build()
         );

         // Only an overall result equal to SUCCESS counts as success. Any other result, including
         // null, goes to the failure state.
         if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
            moveTo(COMMUNICATE_SUCCESS_STATE);
         } else {
            moveTo(COMMUNICATE_FAILURE_STATE);
         }
      } else if (isDeviceRequest(response)) {
         moveTo(SEND_DEVICE_RESPONSE);
      } else {
         // In this case received has already set error to RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL,
         // which communicateErrorState then logs and reports.
         moveTo(COMMUNICATE_ERROR_STATE);
      }
   }

   @Override
   public void received(String response) {
      // Uses the same classification as handleMessageReceived, so the matching parsed object is
      // stored before the latch is released.
      this.response = response;
      if (isServiceResponse(response)) {
         serviceResponse = fromXml(response, ServiceResponse.class);
      } else if (isDeviceRequest(response)) {
         deviceRequest = fromXml(response, DeviceRequest.class);
      } else {
         error = RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
      }
      // Counting down last ensures the fields above are set before anything waiting on the latch
      // continues.
      latch.countDown();
   }

   @Override
   public void connectionFailed() {
      error = FAILED_TO_CONNECT_TO_TERMINAL;
      moveTo(COMMUNICATE_ERROR_STATE);
   }

   @Override
   public void connectionLost() {
      // A connection drop after a T2 timeout is ignored, so the timeout stays the reported error
      // and the error state is not entered a second time.
      if (!RESPONSE_TIMEOUT.equals(error)) {
         error = TERMINAL_CONNECTION_LOST;
         moveTo(COMMUNICATE_ERROR_STATE);
      }
   }

   @Override
   public void t2Timeout() {
      // Recording RESPONSE_TIMEOUT here is what lets a following connectionLost recognise the
      // timeout and stay silent.
      error = RESPONSE_TIMEOUT;
      moveTo(COMMUNICATE_ERROR_STATE);
   }

   @Override
   public void connected() {
      // Moves on to send the status request once the terminal connection is up.
      moveTo(REQUEST_CARD_READER_STATUS);
   }
}
