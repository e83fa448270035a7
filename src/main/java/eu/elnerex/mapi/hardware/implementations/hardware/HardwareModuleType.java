package eu.elnerex.mapi.hardware.implementations.hardware;

/**
 * Hardware a device may have.
 */
public enum HardwareModuleType {
    BLUETOOTH, CASH_BOX, CUSTOMER_DISPLAY, KEYBOARD, MAGSTRIPE, PRINTER, ETHERNET
}
