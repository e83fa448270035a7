/*
 * Supplies the callback delegates that flow handlers pass to the payment library services, with
 * one method per delegate kind. Each method takes a flow label, which the handlers build from a
 * Flow description and often a colon and flow id.
 */
package ccv.handlers;

import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;

public interface DelegationFactory {
    PaymentDelegate createPaymentDelegate(String flowName);
    CardReadDelegate createCardReadDelegate(String flowName);
    TerminalDelegate createPaymentAdministrationDelegate(String flowName);
    CardReaderStatusDelegate createCardReaderStatusDelegate(String flowName);
    TokenDelegate createTokenDelegate(String flowName);
}
