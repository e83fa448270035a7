/*
 * Exposes a WebSocket server to React Native under the name "RNWebsocketServer", with start, stop
 * and write callable from JavaScript. Every instance shares one static WebServer, so start
 * replaces any running server, and stop or write do nothing when none exists.
 */
package com.aldario.websocketserver;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;
import java.net.InetSocketAddress;

public class RNWebsocketServerModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext mReactContext;
    /**
     * Static, so the one server is shared by every module instance; null means stopped.
     */
    private static WebServer webServer;

    public RNWebsocketServerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RNWebsocketServer";
    }

    @ReactMethod
    public void start(String host, int port) throws IOException, InterruptedException {
        if (webServer != null) {
            stop();
        }
        // A null or empty host binds the wildcard address on the given port; otherwise the host
        // name is resolved.
        InetSocketAddress address = (host == null || host.isEmpty())
                ? new InetSocketAddress(port)
                : new InetSocketAddress(host, port);
        webServer = new WebServer(address, this.mReactContext);
        webServer.start();
    }

    @ReactMethod
    public void stop() throws IOException, InterruptedException {
        if (webServer == null) {
            return;
        }
        webServer.stop();
        webServer = null;
    }

    @ReactMethod
    public void write(int socketIndex, String message) {
        if (webServer == null) {
            return;
        }
        webServer.write(socketIndex, message);
    }
}
