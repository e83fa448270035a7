package eu.elnerex.mapi.core.api.response.result;

/**
 * The state the terminal reports itself in.
 */
public enum TerminalState {
    ACTIVE, INACTIVE, BUSY
}
