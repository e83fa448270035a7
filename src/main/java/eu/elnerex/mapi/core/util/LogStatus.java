package eu.elnerex.mapi.core.util;

/**
 * Where a logged transaction or terminal action stands.
 */
public enum LogStatus {
    INITIATED, COMPLETED
}
