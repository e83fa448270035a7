package eu.elnerex.mapi.hardware.implementations.twostep;

/**
 * Two-step transaction types.
 */
public enum ETransactionType {
    Sale, Refund
}
