// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.dal;

import android.graphics.Bitmap;

import com.pax.dal.exceptions.PrinterDevException;

/** The thermal printer. */
public interface IPrinter {
    int CUT_MODE_FULL = 0;
    int CUT_MODE_PARTIAL = 1;
    int CUT_MODE_NONE = -1;

    int STATUS_OK = 0;
    int STATUS_BUSY = 1;
    int STATUS_OUT_OF_PAPER = 2;
    int STATUS_FORMAT_ERROR = 3;
    int STATUS_MALFUNCTION = 4;
    int STATUS_OVERHEATED = 8;
    int STATUS_VOLTAGE_TOO_LOW = 9;
    int STATUS_UNFINISHED = 240;

    void init() throws PrinterDevException;

    void setGray(int level) throws PrinterDevException;

    void print(Bitmap bitmap, int cutMode, IPinterListener listener);

    int getStatus() throws PrinterDevException;

    interface IPinterListener {
        void onSucc();

        void onError(int errorCode);
    }
}
