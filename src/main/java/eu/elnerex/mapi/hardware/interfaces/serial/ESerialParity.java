/*
 * Lists the parity choices. PaxSerialPortUtil turns NONE into "N", EVEN into "E" and ODD into "O".
 */
package eu.elnerex.mapi.hardware.interfaces.serial;

/**
 * Serial parity.
 */
public enum ESerialParity {
    NONE, EVEN, ODD
}
