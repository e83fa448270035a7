// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.dal;

import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.UartParam;

import java.util.List;

/** The device's communication channels. */
public interface IDalCommManager {
    List<EUartPort> getUartPortList();

    IComm getUartComm(UartParam param);
}
