package com.alrivik.modemdevice.base;

/**
 * A modem opened over USB: open() starts talking to it, close() ends that and frees the connection.
 */
public abstract class BaseModemDevice {
    public abstract void open();

    public abstract void close();
}
