// Stand-in for Chromium's content API (the content shell's engine, not served): one end of a
// message channel. The channel is the in-process pair of ports that the WebView gives
// (createWebMessageChannel); messages arrive on the callback's handler, or the main thread.
package org.chromium.content_public.browser;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

public final class MessagePort {
    public interface MessageCallback {
        void onMessage(String message, MessagePort[] sentPorts);
    }

    private final WebMessagePort port;
    private volatile boolean closed;

    MessagePort(WebMessagePort port) {
        this.port = port;
    }

    /**
     * Only this port's closed flag is checked here; Chromium's port also throws when a sent port
     * is this port itself, or is closed or already transferred, and it marks sent ports as
     * transferred, which this stub never tracks.
     */
    public void postMessage(String message, MessagePort[] sentPorts) {
        if (closed) throw new IllegalStateException("Port is closed");
        port.postMessage(new WebMessage(message, unwrap(sentPorts)));
    }

    public void setMessageCallback(MessageCallback callback, Handler handler) {
        Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort p, WebMessage message) {
                MessagePort[] sent = wrap(message.getPorts());
                target.post(() -> {
                    if (!closed) callback.onMessage(message.getData(), sent);
                });
            }
        });
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
        port.close();
    }

    static WebMessagePort[] unwrap(MessagePort[] ports) {
        if (ports == null || ports.length == 0) return null;
        WebMessagePort[] out = new WebMessagePort[ports.length];
        for (int i = 0; i < ports.length; i++) out[i] = ports[i].port;
        return out;
    }

    static MessagePort[] wrap(WebMessagePort[] ports) {
        if (ports == null) return new MessagePort[0];
        MessagePort[] out = new MessagePort[ports.length];
        for (int i = 0; i < ports.length; i++) out[i] = new MessagePort(ports[i]);
        return out;
    }
}
