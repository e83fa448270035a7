package eu.elnerex.mapi.hardware.implementations;

/**
 * The hardware modules a factory may have.
 */
public enum ModuleType {
    BARCODE_SCANNER, CAMERA, PRINTER, SERIAL, KEYBOARD, HARDWARE, TWOSTEP
}
