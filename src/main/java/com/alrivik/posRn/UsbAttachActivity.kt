package com.alrivik.posRn

/**
 * Minimal Activity launched for USB device attach events.
 *
 * This Activity does nothing; it finishes as soon as it is created.
 */
class UsbAttachActivity : android.app.Activity() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // No content view is set, so nothing is drawn before it closes.
        finish() // immediately close
    }
}
