package eu.elnerex.mapi.core.api.request;

/**
 * Terminal operations that run as a request of their own; each name is a RequestType name.
 */
public enum TerminalOperationType {
    DIAGNOSIS
}
