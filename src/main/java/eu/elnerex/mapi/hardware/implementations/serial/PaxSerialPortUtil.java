/*
 * Maps between PAX UART ports and the interface's ports, and gives the parity letter. Port mapping
 * is strict in one direction and lenient in the other.
 */
package eu.elnerex.mapi.hardware.implementations.serial;

import com.pax.dal.entity.EUartPort;

import eu.elnerex.mapi.hardware.interfaces.serial.ESerialParity;
import eu.elnerex.mapi.hardware.interfaces.serial.ESerialPort;

import java.io.IOException;

/**
 * Maps between PAX UART ports and the serial interface's ports and parities.
 */
public final class PaxSerialPortUtil {

    private PaxSerialPortUtil() {
    }

    /**
     * COM1, COM2, USBDEV and PINPAD have counterparts, with USBDEV becoming USB. Any other PAX
     * port throws an IOException that names it.
     */
    public static ESerialPort translatePort(EUartPort port) throws IOException {
        switch (port) {
            case COM1: return ESerialPort.COM1;
            case COM2: return ESerialPort.COM2;
            case USBDEV: return ESerialPort.USB;
            case PINPAD: return ESerialPort.PINPAD;
            default: throw new IOException("Unsupported UART port " + port);
        }
    }

    /**
     * USB maps to USBDEV. COM1, and any value not listed, falls through to COM1.
     */
    public static EUartPort translatePort(ESerialPort port) {
        switch (port) {
            case COM2: return EUartPort.COM2;
            case USB: return EUartPort.USBDEV;
            case PINPAD: return EUartPort.PINPAD;
            default: return EUartPort.COM1;
        }
    }

    /** The parity letter of a UART attribute string. */
    public static String translateParity(ESerialParity parity) {
        // NONE, and any other value, gives "N".
        switch (parity) {
            case EVEN: return "E";
            case ODD: return "O";
            default: return "N";
        }
    }
}
