package eu.elnerex.mapi.core.payment;

/**
 * Card schemes as the terminal names them; read case-insensitively from the wire.
 */
public enum CardCircuit {
    MAESTRO, VPAY, VISA, MASTERCARD, AMEX, GIROCARD, BANCONTACT, DINERS, JCB;

    /** The circuit the terminal names, case aside; null for one not listed. */
    public static CardCircuit from(String name) {
        for (CardCircuit circuit : values()) {
            if (circuit.name().equalsIgnoreCase(name)) {
                return circuit;
            }
        }
        return null;
    }
}
