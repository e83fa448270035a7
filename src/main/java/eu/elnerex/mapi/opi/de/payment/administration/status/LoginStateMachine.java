/*
 * Logs in to a payment terminal over an OPI connection and reports the result to a
 * TerminalDelegate, using the delegate, error, response, parsed messages and scheduler inherited
 * from PaymentAdministrationStateMachine. status registers this object with opiService and starts
 * at CONNECT_TO_TERMINAL. The connected callback sends the login request, and received only stores
 * the raw reply and calls latchCountdown. Service responses are judged in
 * SERVICE_RESPONSE_RECEIVED and device requests in DEVICE_REQUEST_RECEIVED, where only
 * display-output requests are accepted. The success, failure and error states notify the delegate
 * and then move to FINALISING, which disconnects and unregisters.
 */
package eu.elnerex.mapi.opi.de.payment.administration.status;

import static eu.elnerex.mapi.core.MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
import static eu.elnerex.mapi.core.MAPIError.RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL;
import static eu.elnerex.mapi.core.MAPIError.RESPONSE_TIMEOUT;
import static eu.elnerex.mapi.core.MAPIError.TERMINAL_CONNECTION_LOST;
import static eu.elnerex.mapi.core.MAPIError.TERMINAL_LOGIN_FAILED;
import static eu.elnerex.mapi.core.payment.SocketMode.SINGLE;
import static eu.elnerex.mapi.core.util.LogRequest.builder;
import static eu.elnerex.mapi.core.util.LogStatus.COMPLETED;
import static eu.elnerex.mapi.core.util.LogType.TERMINAL_ACTION;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_ERROR_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_FAILURE_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.COMMUNICATE_SUCCESS_STATE;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.CONNECT_TO_TERMINAL;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.DISPLAY_OUTPUT;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.FINALISING;
import static eu.elnerex.mapi.opi.de.payment.OpiStateMachine.State.REQUEST_LOGIN;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.core.terminal.client.Channel0Client;
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.DeviceResponse;
import eu.elnerex.mapi.opi.de.payment.ServiceRequest;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;

public class LoginStateMachine extends PaymentAdministrationStateMachine<TerminalDelegate, Void, Void> implements Channel0Client.Delegate {

   private CardServiceRequest request;

   public LoginStateMachine(XmlSerializer xmlSerialiser, OpiService opiService, ExternalTerminal terminal) {
      super(xmlSerialiser, opiService, terminal);
   }

   /**
    * Stores the delegate in the inherited field and registers with opiService before the first
    * state, because the callbacks below report to that delegate and arrive through that
    * registration.
    */
   public void status(TerminalDelegate delegate) {
      MPALogging.log("Login started");
      this.delegate = delegate;
      opiService.addDelegate(this);
      moveTo(CONNECT_TO_TERMINAL);
   }

   @Override
   protected void runState() {
      MPALogging.log("Handling state: " + state);
      // A state without a case is ignored. FINALISING's handler sets no next state, which ends the
      // run.
      switch (state) {
         case CONNECT_TO_TERMINAL -> connectToTerminal();
         case REQUEST_LOGIN -> requestLogin();
         case SERVICE_RESPONSE_RECEIVED -> serviceResponseReceived();
         case COMMUNICATE_SUCCESS_STATE -> communicateSuccessState();
         case SEND_DEVICE_RESPONSE -> sendDeviceResponse();
         case DISPLAY_OUTPUT -> displayOutput();
         case COMMUNICATE_FAILURE_STATE -> communicateFailureState();
         case COMMUNICATE_ERROR_STATE -> communicateErrorState();
         case DEVICE_REQUEST_RECEIVED -> deviceRequestReceived();
         case FINALISING -> finalising();
      }
   }

   private void finalising() {
      opiService.disconnect();
      opiService.removeDelegate(this);
   }

   private void communicateErrorState() {
      // Logged under the action type login with the error's description, so error must already be
      // set by the path that moved here.
      ElkLogger.instance().log(
         builder().terminal_action_type("login")
            .protocol(terminal.terminalType().toString())
            .terminal_action_result(error.description())
            .terminal_action_status(COMPLETED)
            .type(TERMINAL_ACTION).build()
      );
      // Both onError overloads run in one task, the raw MAPIError first and then the same error
      // wrapped in Error.
      androidMainLoopSchedulerInstance.execute(() -> {
         delegate.onError(error);
         delegate.onError(new Error(error));
      });
      moveTo(FINALISING);
   }

   private void communicateFailureState() {
      // One failure result is built from the service response and shared by both callbacks:
      // onPaymentAdministrationError first, then onError with TERMINAL_LOGIN_FAILED wrapping it.
      androidMainLoopSchedulerInstance.execute(() -> {
         PaymentAdministrationResult result = PaymentAdministrationResult.failure(serviceResponse);
         delegate.onPaymentAdministrationError(result);
         delegate.onError(new Error(TERMINAL_LOGIN_FAILED, result));
      });
      moveTo(FINALISING);
   }

   private void sendDeviceResponse() {
      // Echoes the stored deviceRequest with null and false plus workstationId. This handler sets
      // no next state.
      sendXmlMessageToTerminal(toXml(DeviceResponse.from(deviceRequest, null, false, workstationId)));
   }

   private void requestLogin() {
      // Sent once the connected callback fires, in SINGLE socket mode.
      sendXmlMessageToTerminal(toXml(ServiceRequest.login(workstationId, SINGLE, terminal)));
   }

   private void deviceRequestReceived() {
      // Only a display-output device request continues, to DISPLAY_OUTPUT. Any other device
      // request ends the run through the error state as an unknown message.
      if (deviceRequest.isDisplayOut()) {
         moveTo(DISPLAY_OUTPUT);
      } else {
         stopMachineWithError(RECEIVED_UNKNOWN_MESSAGE_FROM_TERMINAL);
      }
   }

   /**
    * Sets the error before moving, so communicateErrorState has a value to log and report.
    */
   private void stopMachineWithError(MAPIError error) {
      this.error = error;
      moveTo(COMMUNICATE_ERROR_STATE);
   }

   private void serviceResponseReceived() {
      // Logged under the action type status with the overall result, before branching on that
      // result.
      ElkLogger.instance().log(
         builder().terminal_action_type("status")
            .protocol(terminal.terminalType().toString())
            .terminal_action_result(serviceResponse.overallResult().toString())
            .terminal_action_status(COMPLETED)
            .type(TERMINAL_ACTION).build()
      );

      // Only an overall result equal to SUCCESS goes to the success state. Anything else, null
      // included, is handled as a login failure.
      if (ResultState.SUCCESS.equals(serviceResponse.overallResult())) {
         moveTo(COMMUNICATE_SUCCESS_STATE);
      } else {
         moveTo(COMMUNICATE_FAILURE_STATE);
      }
   }

   private void communicateSuccessState() {
      // Hands the success result to the inherited successCallback instead of calling the delegate
      // here.
      successCallback(PaymentAdministrationResult.success(serviceResponse));
      moveTo(FINALISING);
   }

   @Override
   public void received(String response) {
      // Stores only the raw text without parsing it, then calls the inherited latchCountdown.
      this.response = response;
      latchCountdown();
   }

   @Override
   public void connectionFailed() {
      error = FAILED_TO_CONNECT_TO_TERMINAL;
      moveTo(COMMUNICATE_ERROR_STATE);
   }

   @Override
   public void connectionLost() {
      // A connection drop after a T2 timeout is ignored, so the timeout stays the reported error
      // and the error state is not entered twice.
      if (!RESPONSE_TIMEOUT.equals(error)) {
         error = TERMINAL_CONNECTION_LOST;
         moveTo(COMMUNICATE_ERROR_STATE);
      }
   }

   @Override
   public void t2Timeout() {
      // Recorded before moving, so that a connectionLost arriving afterwards leaves
      // RESPONSE_TIMEOUT in place.
      error = RESPONSE_TIMEOUT;
      moveTo(COMMUNICATE_ERROR_STATE);
   }

   @Override
   public void connected() {
      // Sends the login request once the terminal connection is up.
      moveTo(REQUEST_LOGIN);
   }
}
