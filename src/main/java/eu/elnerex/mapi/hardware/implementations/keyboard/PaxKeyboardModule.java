/*
 * Turns PAX key presses into EKeyboardKey events and delivers them to registered callbacks on
 * their Android handlers. initialize() fetches the DAL keyboard, clears pending keys, creates the
 * callback map and starts a listener thread. That thread polls isHit() while the running flag is
 * set and translates each key through PaxKeyboardUtil. Each press is posted to every registered
 * callback through its handler, and a callback that returns false is removed after it runs.
 * close() clears the flag, waits for the thread to finish and then interrupts it.
 */
package eu.elnerex.mapi.hardware.implementations.keyboard;

import android.content.Context;
import android.os.Handler;

import com.pax.dal.IDAL;
import com.pax.dal.IKeyBoard;
import com.pax.neptunelite.api.NeptuneLiteUser;

import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.hardware.implementations.module.ModuleAbstract;
import eu.elnerex.mapi.hardware.interfaces.keyboard.EKeyboardKey;
import eu.elnerex.mapi.hardware.interfaces.keyboard.IKeyboard;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PaxKeyboardModule extends ModuleAbstract implements IKeyboard, AutoCloseable {

    private IKeyBoard paxKeyboard;

    /**
     * Volatile so that the listener thread sees close() clearing it and leaves its loop.
     */
    private volatile boolean running = false;

    private Thread keyboardListenerThread;

    /**
     * Can be set through uncaughtExceptionHandler() before initialize(); otherwise initialize()
     * installs one that logs the thread name and the throwable's message.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    /**
     * Shared by the listener thread and the handler threads and guarded by synchronizing on the
     * map itself. It is created in initialize(), so registering a callback requires initialize()
     * to have run first.
     */
    private Map<IKeyboardCallback, Handler> keyboardCallbacks;

    private Context context;

    public PaxKeyboardModule(Context context) {
        this.context = context;
    }

    @Override
    public String name() {
        return "KeyboardService";
    }

    @Override
    public void close() throws Exception {

        // Clearing the flag first lets the polling loop exit, so join() can return.
        running = false;

        try {
            keyboardListenerThread.join();
        } catch (InterruptedException e) {
            MPALogging.log(name(), e);
            throw new Exception("Could not stop keyboard listener thread");
        }
        finally {
            // Runs whether join() returned normally or was interrupted.
            keyboardListenerThread.interrupt();
        }

    }

    @Override
    public void initialize() {

        try {
            if (uncaughtExceptionHandler == null) {
                uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable throwable) {
                        MPALogging.log(name() + " thread: " + thread.getName() + ", throwable: " + throwable.getMessage());
                    }
                };
            }

            IDAL idal = NeptuneLiteUser.getInstance().getDal(context);
            paxKeyboard = idal.getKeyBoard();
            paxKeyboard.clear();
            // Each initialize() creates a fresh map, which drops any callbacks registered before
            // it.
            keyboardCallbacks = new HashMap<>();

            KeyboardListener keyboardListener = new KeyboardListener();
            keyboardListenerThread = new Thread(keyboardListener);
            keyboardListenerThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);

            // Set before start() so that the new thread's first loop check sees true.
            running = true;

            keyboardListenerThread.start();

            super.initialize();

        } catch (Exception e) {
            MPALogging.log(name(),e);
        }
    }

    /**
     * Returns this for chaining; the handler only affects threads started by a later initialize().
     */
    public PaxKeyboardModule uncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        return this;
    }

    @Override
    public synchronized void reset() {
        paxKeyboard.clear();
    }

    @Override
    public void registerKeyboardCallback(IKeyboardCallback callback) {
        registerKeyboardCallback(null, callback);
    }

    @Override
    public void registerKeyboardCallback(Handler handler, IKeyboardCallback callback) {
        // When no handler is given, one is bound to the calling thread's Looper, so that thread
        // must have a Looper, and events run on it.
        if (handler == null)
            handler = new Handler();

        synchronized (keyboardCallbacks) {
            // Registering the same callback again replaces its handler instead of adding a second
            // entry.
            keyboardCallbacks.put(callback, handler);
        }
    }

    @Override
    public void unregisterKeyboardCallback(IKeyboardCallback callback) {
        synchronized (keyboardCallbacks) {
            keyboardCallbacks.remove(callback);
        }
    }

    private void updateCallbacks(EKeyboardKey key) {

        synchronized (keyboardCallbacks) {
            for (Iterator<IKeyboardCallback> iterator = keyboardCallbacks.keySet().iterator(); iterator.hasNext();) {
                IKeyboardCallback callback = iterator.next();
                Handler handler = keyboardCallbacks.get(callback);

                if (handler != null) {
                    // Posting makes callbacks run later on their handler threads, outside this
                    // lock; the removal inside the post takes the lock again.
                    handler.post(() -> {
                        // A callback returning false is unregistered
                        if (callback.onKeyPressed(key) == false) {
                            synchronized (keyboardCallbacks) {
                                keyboardCallbacks.remove(callback);
                            }
                        }
                    });
                }
            }
        }
    }

    private class KeyboardListener implements Runnable {

        @Override
        public void run() {

            while (running) {
                if (paxKeyboard.isHit()) {
                    int pressedKey = paxKeyboard.getKey();
                    // Raw key codes are mapped to EKeyboardKey before any callback sees them.
                    EKeyboardKey keyboardKey = PaxKeyboardUtil.translateKeyboardKey(pressedKey);
                    updateCallbacks(keyboardKey);
                }

            }
        }
    }
}
