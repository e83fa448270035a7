// Stand-in for the privileged access to the platform's system services (hidden Android APIs, the
// device's part): it hands out the USB service stand-in.
package com.alrivik.systemservice;

import android.hardware.usb.XUsbManager;

public class SystemService {
    public XUsbManager getUsbManager() {
        return new XUsbManager();
    }
}
