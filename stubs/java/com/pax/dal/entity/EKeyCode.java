// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.dal.entity;

/** Key codes the keypad returns. */
public final class EKeyCode {
    public static final int KEY_0 = 0x30, KEY_1 = 0x31, KEY_2 = 0x32, KEY_3 = 0x33, KEY_4 = 0x34, KEY_5 = 0x35,
            KEY_6 = 0x36, KEY_7 = 0x37, KEY_8 = 0x38, KEY_9 = 0x39, KEY_FUNC = 0x15, KEY_ALPHA = 0x07, KEY_UP = 0x26,
            KEY_DOWN = 0x28, KEY_MENU = 0x14, KEY_CLEAR = 0x08, KEY_ENTER = 0x0D, KEY_CANCEL = 0x1B;

    private EKeyCode() {
    }
}
