package eu.elnerex.mapi.hardware.interfaces.printer;

/**
 * How the printer cuts the paper after a print.
 */
public enum EPaperCutMode {
    Full, Partial, None
}
