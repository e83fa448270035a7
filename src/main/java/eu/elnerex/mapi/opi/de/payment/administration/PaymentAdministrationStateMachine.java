/*
 * Common base for OPI payment administration machines, building on OpiOutputStateMachine with the
 * same serializer, service and terminal. successCallback posts onPaymentAdministrationSuccess with
 * a result typed by R onto the main loop scheduler, so the delegate is called there rather than on
 * the caller's thread.
 */
package eu.elnerex.mapi.opi.de.payment.administration;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.XmlSerializer;
import eu.elnerex.mapi.opi.core.OpiService;
import eu.elnerex.mapi.opi.de.payment.OpiOutputStateMachine;

public abstract class PaymentAdministrationStateMachine<D extends TerminalDelegate, R, F> extends OpiOutputStateMachine<D> {

    public PaymentAdministrationStateMachine(XmlSerializer xmlSerializer, OpiService opiService, ExternalTerminal terminal) {
        super(xmlSerializer, opiService, terminal);
    }

    protected void successCallback(PaymentAdministrationResult<R> result) {
        androidMainLoopSchedulerInstance.execute(() -> delegate.onPaymentAdministrationSuccess(result));
    }

}
