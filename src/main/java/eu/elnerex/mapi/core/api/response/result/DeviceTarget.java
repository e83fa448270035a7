package eu.elnerex.mapi.core.api.response.result;

/**
 * Where a device request's output goes; toString is the OutDeviceTarget attribute as it goes over
 * the wire.
 */
public enum DeviceTarget {
    CASHIER_DISPLAY("CashierDisplay"),
    CUSTOMER_DISPLAY("CustomerDisplay"),
    PRINTER("Printer"),
    PRINTER_RECEIPT("PrinterReceipt"),
    CASHIER_KEYBOARD("CashierKeyboard"),
    CASHIER_INPUT("CashierInput"),
    E_JOURNAL("E-Journal");

    private final String value;

    DeviceTarget(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
