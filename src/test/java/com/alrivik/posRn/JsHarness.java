package com.alrivik.posRn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.alrivik.appprocess.APHMgr;
import com.facebook.react.JsConsole;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Boots the app as ./start does and drives it through the JS console, capturing what it prints. */
public class JsHarness {
    public final List<String> output = new CopyOnWriteArrayList<>();
    public final ReactInstanceManager instance;
    public final JsConsole console;

    public JsHarness() {
        // One app start at a time: the helper processes of an earlier test's start end first, as
        // they would with its process.
        if (APHMgr.grantUSBPerm != null) APHMgr.grantUSBPerm.terminate();
        if (APHMgr.logcat != null && APHMgr.logcat.host != null) APHMgr.logcat.host.terminate();
        ReactContext.jsOutput = output::add;
        instance = Start.boot();
        console = new JsConsole(instance);
    }

    /** Sends a console line and returns the first new output line that starts with the prefix. */
    public String call(String line, String prefix) {
        int from = output.size();
        console.handle(line);
        return await(from, prefix);
    }

    public String await(int from, String prefix) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (int i = from; i < output.size(); i++) {
                if (output.get(i).startsWith(prefix)) return output.get(i);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("no output starting with '" + prefix + "' after " + output.subList(from, output.size()));
    }
}
