package eu.elnerex.mapi.core.payment;

/**
 * Card schemes as the terminal names them; read case-insensitively from the wire.
 */
public enum CardCircuit {
    MAESTRO, VPAY, VISA, MASTERCARD, AMEX, GIROCARD, BANCONTACT, DINERS, JCB
}
