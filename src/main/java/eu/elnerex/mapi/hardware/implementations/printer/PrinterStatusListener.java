/*
 * Receives the outcome of one print as a success or a failure with its status. onError is
 * optional.
 */
package eu.elnerex.mapi.hardware.implementations.printer;

import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.hardware.interfaces.printer.EPrinterStatus;

/**
 * Receives the outcome of one print.
 */
public interface PrinterStatusListener {
    void onSuccess(EPrinterStatus status);

    void onFailed(EPrinterStatus status);

    /**
     * The body is empty, so an implementation that ignores errors need not override it.
     */
    default void onError(Error error) {
    }
}
