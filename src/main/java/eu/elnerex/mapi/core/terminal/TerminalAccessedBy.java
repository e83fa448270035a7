package eu.elnerex.mapi.core.terminal;

/**
 * Whether the POS reaches the terminal directly or through a cloud service.
 */
public enum TerminalAccessedBy {
    LOCAL, CLOUD
}
