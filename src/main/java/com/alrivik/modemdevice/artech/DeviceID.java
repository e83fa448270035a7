package com.alrivik.modemdevice.artech;

/**
 * Represents a unique combination of {@code VID} and {@code PID} corresponding to
 * a particular type of USB device.
 */
public class DeviceID {
    /**
     * Does not override equals, so two equal pairs are still distinct objects.
     */
    public DeviceID(int vid, int pid) {
        VID = vid;
        PID = pid;
    }
    int VID;
    int PID;
}
