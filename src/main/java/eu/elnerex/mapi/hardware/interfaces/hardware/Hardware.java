package eu.elnerex.mapi.hardware.interfaces.hardware;

import java.util.Map;
import eu.elnerex.mapi.hardware.implementations.hardware.HardwareModuleType;

/**
 * The device itself: its name, whether it has a serial port, and which hardware it has.
 */
public interface Hardware {
    String name();

    void initialize();

    String getDeviceName();

    Boolean commPortSupported();

    Map<HardwareModuleType, Boolean> getDeviceInfo();
}
