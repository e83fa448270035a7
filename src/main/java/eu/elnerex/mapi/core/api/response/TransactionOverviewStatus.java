package eu.elnerex.mapi.core.api.response;

/**
 * Whether the shift of a transaction overview is still open.
 */
public enum TransactionOverviewStatus {
    OPEN, CLOSED
}
