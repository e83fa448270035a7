package eu.elnerex.mapi.opi.api.administration.response;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;

/**
 * The OPI API's delegate of administration operations.
 */
public interface PaymentAdministrationDelegate extends TerminalDelegate {
}
