package eu.elnerex.mapi.hardware.implementations.twostep;

/**
 * The outcome of a two-step transaction; code() is its number in a transaction response.
 */
public enum ETransactionResult {
    OK(0), NotOK(1), SyntaxError(2), InvalidMessageVersionNumber(3), AmountNotAllowed(4), AmountTooHigh(5);

    private final int code;

    ETransactionResult(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
