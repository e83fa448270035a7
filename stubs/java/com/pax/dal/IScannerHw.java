// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.dal;

import com.pax.dal.entity.ScanResult;
import com.pax.dal.exceptions.ScannerHwDevException;

/** The hardware barcode reader. */
public interface IScannerHw {
    void open() throws ScannerHwDevException;

    ScanResult read(int timeoutMs) throws ScannerHwDevException;

    void close();
}
