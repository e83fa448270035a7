package eu.elnerex.mapi.core.util;

import eu.elnerex.mapi.core.logging.MPALogging;

/**
 * The transaction and terminal-action log; records go to the library's log, marked when the
 * merchant asked for an abort.
 */
public class ElkLogger {

    private static final ElkLogger instance = new ElkLogger();
    private volatile boolean abortByMerchant;

    public static ElkLogger instance() {
        return instance;
    }

    public void log(LogRequest request) {
        MPALogging.log((abortByMerchant ? "[abort by merchant] " : "") + request);
        if (request.transaction_status() == LogStatus.COMPLETED) {
            abortByMerchant = false;
        }
    }

    public void setAbortByMerchant(boolean abortByMerchant) {
        this.abortByMerchant = abortByMerchant;
    }
}
