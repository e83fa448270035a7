/*
 * Lists a device's serial ports and opens one with its line settings. Opening returns an
 * ISerialPort or throws IOException.
 */
package eu.elnerex.mapi.hardware.interfaces.serial;

import java.io.IOException;
import java.util.List;

/**
 * The device's serial ports.
 */
public interface ISerialPortModule {
    List<ESerialPort> getSerialPortList();

    ISerialPort openSerialPort(ESerialPort port, int baudRate, int dataBits, ESerialParity parity, int stopBits) throws IOException;
}
