/*
 * Translates in both directions between the PAX printer's int constants and the printer
 * interface's enums. Both methods fall back to a neutral value instead of failing on an unlisted
 * input.
 */
package eu.elnerex.mapi.hardware.implementations.printer;

import com.pax.dal.IPrinter;

import eu.elnerex.mapi.hardware.interfaces.printer.EPaperCutMode;
import eu.elnerex.mapi.hardware.interfaces.printer.EPrinterStatus;

/**
 * Maps between the PAX printer's codes and the printer interface's.
 */
public final class PaxPrinterUtil {

    private PaxPrinterUtil() {
    }

    /**
     * Full and Partial map to the matching PAX cut constants. None maps to CUT_MODE_NONE through
     * the default branch. A null mode throws NullPointerException, as any switch on a null enum
     * does.
     */
    public static int translatePaperCutMode(EPaperCutMode mode) {
        switch (mode) {
            case Full: return IPrinter.CUT_MODE_FULL;
            case Partial: return IPrinter.CUT_MODE_PARTIAL;
            default: return IPrinter.CUT_MODE_NONE;
        }
    }

    /**
     * Each listed PAX status has its own EPrinterStatus. Any other int, for example a status added
     * to the PAX library later, returns Unknown.
     */
    public static EPrinterStatus translatePrinterStatus(int paxStatus) {
        switch (paxStatus) {
            case IPrinter.STATUS_OK: return EPrinterStatus.Success;
            case IPrinter.STATUS_BUSY: return EPrinterStatus.Busy;
            case IPrinter.STATUS_OUT_OF_PAPER: return EPrinterStatus.OutOfPaper;
            case IPrinter.STATUS_FORMAT_ERROR: return EPrinterStatus.FormatError;
            case IPrinter.STATUS_MALFUNCTION: return EPrinterStatus.Malfunction;
            case IPrinter.STATUS_OVERHEATED: return EPrinterStatus.Overheated;
            case IPrinter.STATUS_VOLTAGE_TOO_LOW: return EPrinterStatus.VoltageTooLow;
            case IPrinter.STATUS_UNFINISHED: return EPrinterStatus.Unfinished;
            default: return EPrinterStatus.Unknown;
        }
    }
}
