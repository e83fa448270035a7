package eu.elnerex.mapi.core.payment.preAuthorisation;

/**
 * Where a card is presented.
 */
public enum Environment {
    ATTENDED, UNATTENDED
}
