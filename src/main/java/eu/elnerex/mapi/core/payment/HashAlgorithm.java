package eu.elnerex.mapi.core.payment;

/**
 * The hash the terminal uses for card tokens.
 */
public enum HashAlgorithm {
    DEFAULT
}
