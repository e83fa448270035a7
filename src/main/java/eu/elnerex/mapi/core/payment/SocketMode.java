package eu.elnerex.mapi.core.payment;

/**
 * Whether the terminal's device requests come back on the request's own socket (SINGLE) or on a
 * second one (DUAL).
 */
public enum SocketMode {
    SINGLE, DUAL
}
