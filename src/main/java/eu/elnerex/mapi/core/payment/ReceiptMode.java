package eu.elnerex.mapi.core.payment;

/**
 * How the terminal hands out receipts.
 */
public enum ReceiptMode {
    PRINTED, ELECTRONIC
}
