// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.dal;

import com.pax.dal.entity.ETermInfoKey;

import java.util.Map;

/** System information and control. */
public interface ISys {
    Map<ETermInfoKey, String> getTermInfo();

    void reboot();
}
