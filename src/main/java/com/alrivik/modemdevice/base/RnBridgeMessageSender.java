package com.alrivik.modemdevice.base;

/**
 * Sends events to the page on the /live websocket, each event name under this sender's prefix.
 */
public class RnBridgeMessageSender {
    private final String eventPrefix;

    public RnBridgeMessageSender(String eventPrefix) {
        this.eventPrefix = eventPrefix;
    }
}
