package com.alrivik.modemdevice.artech;

/**
 * Interface declares user-defined reactions to events triggered by {@code UsbController}.
 */
public interface IUsbConnectionHandler {
    /**
     * Handle situation where USB has been stopped.
     */
    void onUsbStopped();

    /**
     * Handle situation where USB is trying to start but has already been started.
     */
    void onErrorLooperRunningAlready();

    /**
     * Handle situation where no Artech USB device is detected.
     */
    void onDeviceNotFound();
}
