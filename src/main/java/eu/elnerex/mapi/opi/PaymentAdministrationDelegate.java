package eu.elnerex.mapi.opi;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;

/**
 * The OPI layer's name for a delegate of administration operations.
 */
public interface PaymentAdministrationDelegate extends TerminalDelegate {
}
