package eu.elnerex.mapi.core;

/**
 * Hands the cashier's answer to an input request back to the running flow.
 */
public interface InputCallback {
    void passInput(CashierInputCallback input);
}
