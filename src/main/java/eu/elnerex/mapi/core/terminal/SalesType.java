package eu.elnerex.mapi.core.terminal;

/**
 * Which sales a show-sales request lists.
 */
public enum SalesType {
    ALL, LAST
}
