package eu.elnerex.mapi.core.api.response.result;

/**
 * The action the terminal asks of the POS.
 */
public enum TerminalAction {
    NONE, INITIALISATION, RECONCILIATION
}
