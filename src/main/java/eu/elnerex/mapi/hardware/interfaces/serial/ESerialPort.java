package eu.elnerex.mapi.hardware.interfaces.serial;

/**
 * Serial ports of a device.
 */
public enum ESerialPort {
    COM1, COM2, USB, PINPAD
}
