/*
 * Adds a device-module base on top of ModuleAbstract. initialized() forwards to isInitialized(),
 * and getDeviceInfo() reports each HardwareModuleType as absent.
 */
package eu.elnerex.mapi.hardware.implementations.hardware;

import eu.elnerex.mapi.hardware.implementations.module.ModuleAbstract;

import java.util.EnumMap;
import java.util.Map;

/**
 * Base of the device module: getDeviceInfo starts from every hardware type absent.
 */
public abstract class HardwareAbstract extends ModuleAbstract {

    public boolean initialized() {
        return isInitialized();
    }

    /**
     * Builds a new EnumMap on each call with all seven types set to false, so a caller may change
     * its map without touching later results.
     */
    public Map<HardwareModuleType, Boolean> getDeviceInfo() {
        Map<HardwareModuleType, Boolean> deviceInfo = new EnumMap<>(HardwareModuleType.class);
        for (HardwareModuleType type : HardwareModuleType.values()) {
            deviceInfo.put(type, false);
        }
        return deviceInfo;
    }
}
