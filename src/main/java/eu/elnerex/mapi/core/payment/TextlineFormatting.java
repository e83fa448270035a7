package eu.elnerex.mapi.core.payment;

/**
 * The height a receipt line is printed in.
 */
public enum TextlineFormatting {
    NORMAL, DOUBLE
}
