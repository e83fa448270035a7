package eu.elnerex.mapi.hardware.interfaces.keyboard;

import android.os.Handler;

/**
 * The device keypad: registered callbacks get each key pressed.
 */
public interface IKeyboard {
    void registerKeyboardCallback(IKeyboardCallback callback);

    void registerKeyboardCallback(Handler handler, IKeyboardCallback callback);

    void unregisterKeyboardCallback(IKeyboardCallback callback);

    void reset();

    interface IKeyboardCallback {
        /** Returns false to be unregistered. */
        boolean onKeyPressed(EKeyboardKey key);
    }
}
