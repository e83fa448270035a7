package eu.elnerex.mapi.core.util;

/**
 * What a log record is about.
 */
public enum LogType {
    TRANSACTION, TERMINAL_ACTION
}
