// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.dal;

import java.util.Map;

/** Which modules the device has, by module id. */
public interface IDeviceInfo {
    enum ESupported { YES, NO }

    ESupported getModuleSupported(int module);

    Map<Integer, ESupported> getModuleSupported();
}
