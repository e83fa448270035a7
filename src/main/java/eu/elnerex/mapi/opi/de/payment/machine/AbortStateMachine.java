/*
 * Runs an abort of the current card-service request over the OPI service's existing connection, as
 * a small state machine. abort stores the delegate and enters START_ABORT, which sends the abort
 * request and blocks on a latch for up to the T2 timeout. The latch is released by received when a
 * response with the same request id arrives. FINALIZING_ABORT then picks an outcome from the
 * stored error or the response's overall result, and the COMMUNICATE states report it to the
 * delegate through the main-loop scheduler. Connection callbacks from the service set the error
 * and jump straight to the error state, except a connection loss during the wait, which releases
 * the latch so the error passes through FINALIZING_ABORT.
 */
package eu.elnerex.mapi.opi.de.payment.machine;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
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
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.CardServiceResponse;
import eu.elnerex.mapi.opi.de.payment.OpiOutputStateMachine;
import eu.elnerex.mapi.opi.de.payment.OpiStateMachine;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Abort is done on the existing connection of the OPI service; the original payment states are not used.
 * When that connection is not open, the abort fails.
 */
public class AbortStateMachine extends OpiOutputStateMachine<TerminalDelegate> implements Channel0Client.Delegate {
	
	/**
	 * Seconds START_ABORT waits for the matching response before reporting a T2 timeout to the
	 * service.
	 */
	protected static final long T2_TIMEOUT_IN_SECONDS = 6;
	
	/**
	 * Set by runState or the connection callbacks; while it stays null, FINALIZING_ABORT reads
	 * response instead.
	 */
	private MAPIError error;
	private CountDownLatch latch;
	
	private CardServiceRequest request;
	private CardServiceResponse response;
	
	public AbortStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal) {
		super(xmlSerializer, opiService, terminal);
		// Registers for received and connection callbacks; FINALIZING_ABORT removes the
		// registration, so each instance serves one abort.
		opiService.addDelegate(this);
	}
	
	public void abort(TerminalDelegate delegate) {
		MPALogging.log("Aborting");
		this.delegate = delegate;
		this.moveTo(OpiStateMachine.State.START_ABORT);
	}
	
	@Override
	protected void runState() {
		switch(state) {
			case START_ABORT:
				// A fresh latch for each abort, counted down by received or connectionLost.
				latch = new CountDownLatch(1);
				request = CardServiceRequest.abort(workstationId, SocketMode.SINGLE, terminal);
				
				if(opiService != null && opiService.isConnected()) {
					opiService.sendToTerminal(toXml(request));
					
					try {
						// await returns false when the timeout elapses without a countDown, and
						// the service is then told of the T2 timeout.
						if (!latch.await(T2_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)) {
							MPALogging.log("T2 timeout while waiting for terminal response");
							opiService.t2Timeout();
						}
					} catch (InterruptedException ie) {
						error = MAPIError.TERMINAL_CONNECTION_LOST;
					}
				} else {
					error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
				}
				
				// Reached after a response, a timeout or an interrupt, so every outcome passes
				// through FINALIZING_ABORT.
				this.moveTo(OpiStateMachine.State.FINALIZING_ABORT);
				break;
			case FINALIZING_ABORT: {
				OpiStateMachine.State nextLogicalState;
				if (error == null) {
					ElkLogger.instance().log(LogRequest.builder()
							.terminal_action_type("abort on same connection")
							.protocol(terminal.terminalType().toString())
							.terminal_action_result(response.overallResult().toString())
							.terminal_action_status(LogStatus.COMPLETED)
							.type(LogType.TERMINAL_ACTION)
							.build());
					// Both SUCCESS and ABORTED count as a successful abort; any other overall
					// result is reported as an abort error.
					if (ResultState.SUCCESS.equals(response.overallResult()) || ResultState.ABORTED.equals(response.overallResult())) {
						nextLogicalState = OpiStateMachine.State.COMMUNICATE_ABORT_SUCCESS_STATE;
					} else {
						nextLogicalState = OpiStateMachine.State.COMMUNICATE_ABORT_ERROR_STATE;
					}
				} else {
					nextLogicalState = OpiStateMachine.State.COMMUNICATE_ERROR_STATE;
				}
				this.moveTo(nextLogicalState);
				// Unregisters only after the next state is chosen, so later service callbacks no
				// longer reach this instance.
				opiService.removeDelegate(this);
				break;
			}
			case COMMUNICATE_ERROR_STATE:
				ElkLogger.instance().log(LogRequest.builder()
						.terminal_action_type("abort on same connection")
						.protocol(terminal.terminalType().toString())
						.terminal_action_result(error.description())
						.terminal_action_status(LogStatus.COMPLETED)
						.type(LogType.TERMINAL_ACTION)
						.build());
				// The delegate gets the bare MAPIError first and then the same error wrapped in an
				// Error.
				androidMainLoopSchedulerInstance.execute(() -> {
					delegate.onError(error);
					delegate.onError(new Error(error));
				});
				break;
			case COMMUNICATE_ABORT_ERROR_STATE:
				androidMainLoopSchedulerInstance.execute(() -> {
					// The failure is built from the terminal's overall result and passed to both
					// delegate callbacks.
					PaymentAdministrationResult paymentAdministrationFailure = PaymentAdministrationResult.failure(response.overallResult());
					delegate.onPaymentAdministrationError(paymentAdministrationFailure);
					delegate.onError(new Error(MAPIError.ABORT_ERROR, paymentAdministrationFailure));
				});
				break;
			case COMMUNICATE_ABORT_SUCCESS_STATE:
				androidMainLoopSchedulerInstance.execute(() -> delegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(response.overallResult())));
		}
	}
	
	@Override
	public void connected() {
	
	}
	
	@Override
	public void received(String output) {
		final CardServiceResponse result = fromXml(output, CardServiceResponse.class);
		// Unparseable output (null), output before abort and responses to other requests are
		// ignored, so among responses only the reply to this abort releases the latch.
		if (result != null && request != null && request.requestId().equals(result.requestId())) {
			this.response = result;
			latch.countDown();
		}
	}
	
	@Override
	public void connectionFailed() {
		error = MAPIError.FAILED_TO_CONNECT_TO_TERMINAL;
		this.moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
	}
	
	@Override
	public void connectionLost() {
		// Once RESPONSE_TIMEOUT is recorded, a later connection loss neither overwrites it nor
		// reports a second error.
		if(!MAPIError.RESPONSE_TIMEOUT.equals(error)) {
			error = MAPIError.TERMINAL_CONNECTION_LOST;
			if (latch != null && latch.getCount() > 0) {
				latch.countDown();
			} else {
				this.moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
			}
		}
	}
	
	@Override
	public void t2Timeout() {
		error = MAPIError.RESPONSE_TIMEOUT;
		this.moveTo(OpiStateMachine.State.COMMUNICATE_ERROR_STATE);
	}
	
}
