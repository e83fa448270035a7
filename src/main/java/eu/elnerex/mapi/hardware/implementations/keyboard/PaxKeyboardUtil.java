/*
 * Turns a PAX key code into an EKeyboardKey, with one case for each of the eighteen listed keypad
 * keys. The method never throws; it always returns a value.
 */
package eu.elnerex.mapi.hardware.implementations.keyboard;

import com.pax.dal.entity.EKeyCode;

import eu.elnerex.mapi.hardware.interfaces.keyboard.EKeyboardKey;

/**
 * Maps PAX key codes to keypad keys.
 */
public final class PaxKeyboardUtil {

    /**
     * The private constructor leaves only the static method.
     */
    private PaxKeyboardUtil() {
    }

    /**
     * The cases are compile-time constants from EKeyCode, so each PAX code maps to exactly one
     * key.
     */
    public static EKeyboardKey translateKeyboardKey(int paxKey) {
        switch (paxKey) {
            case EKeyCode.KEY_0: return EKeyboardKey.KEY_0;
            case EKeyCode.KEY_1: return EKeyboardKey.KEY_1;
            case EKeyCode.KEY_2: return EKeyboardKey.KEY_2;
            case EKeyCode.KEY_3: return EKeyboardKey.KEY_3;
            case EKeyCode.KEY_4: return EKeyboardKey.KEY_4;
            case EKeyCode.KEY_5: return EKeyboardKey.KEY_5;
            case EKeyCode.KEY_6: return EKeyboardKey.KEY_6;
            case EKeyCode.KEY_7: return EKeyboardKey.KEY_7;
            case EKeyCode.KEY_8: return EKeyboardKey.KEY_8;
            case EKeyCode.KEY_9: return EKeyboardKey.KEY_9;
            case EKeyCode.KEY_ENTER: return EKeyboardKey.KEY_ENTER;
            case EKeyCode.KEY_CANCEL: return EKeyboardKey.KEY_CANCEL;
            case EKeyCode.KEY_CLEAR: return EKeyboardKey.KEY_CLEAR;
            case EKeyCode.KEY_FUNC: return EKeyboardKey.KEY_FUNC;
            case EKeyCode.KEY_ALPHA: return EKeyboardKey.KEY_ALPHA;
            case EKeyCode.KEY_UP: return EKeyboardKey.KEY_UP;
            case EKeyCode.KEY_DOWN: return EKeyboardKey.KEY_DOWN;
            case EKeyCode.KEY_MENU: return EKeyboardKey.KEY_MENU;
            // Any code not listed above, such as a key missing from EKeyboardKey, becomes UNKNOWN
            // rather than an error.
            default: return EKeyboardKey.UNKNOWN;
        }
    }
}
