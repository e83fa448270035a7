/*
 * Lists printer states. PaxPrinterUtil maps unlisted PAX codes to Unknown.
 */
package eu.elnerex.mapi.hardware.interfaces.printer;

/**
 * Printer states.
 */
public enum EPrinterStatus {
    Success, Busy, OutOfPaper, FormatError, Malfunction, Overheated, VoltageTooLow, Unfinished, Unknown
}
