package com.alrivik.modemdevice.base;

/**
 * Receives each text message that the page sends on the /live websocket.
 */
public interface MessageHandler {
    void triggerEvent(String fullEvent);
}
