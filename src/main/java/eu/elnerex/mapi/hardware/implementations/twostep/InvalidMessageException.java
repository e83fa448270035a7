package eu.elnerex.mapi.hardware.implementations.twostep;

/**
 * A two-step request that cannot be read; TransactionResult says why, for the error response.
 */
public class InvalidMessageException extends Exception {
    public final ETransactionResult TransactionResult;

    public InvalidMessageException(ETransactionResult transactionResult) {
        super(String.valueOf(transactionResult));
        this.TransactionResult = transactionResult;
    }
}
