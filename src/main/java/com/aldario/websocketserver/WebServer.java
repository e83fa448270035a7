/*
 * Runs a Java-WebSocket server on a given address and passes each client's open, close, error and
 * text message to the React Native side through the device event emitter. Connections go into a
 * list that only grows, and a connection's position in it is the socketIndex that JS receives with
 * events and gives back to write(). The server callbacks run on the library's threads and use that
 * list under its own lock. The server binds only after start(), and then onStart fires with
 * socketIndex -1.
 */
package com.aldario.websocketserver;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A websocket server for the JS app. Each client gets the index it keeps while connected; what a
 * client does reaches JS as the events onOpen, onMessage, onClose and onError, each with its
 * socketIndex.
 */
public class WebServer {
    private final ReactApplicationContext reactContext;
    /**
     * Nothing removes entries, so a closed client keeps its slot and an index is never given to
     * another client. For example, A and B open as 0 and 1, A closes, and C then opens as 2.
     */
    private final List<WebSocket> sockets = new ArrayList<>();
    private final WebSocketServer server;

    public WebServer(InetSocketAddress address, ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
        this.server = new WebSocketServer(address) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                int index;
                // Adding and reading the size under one lock keeps two opens that happen at once
                // from getting the same index.
                synchronized (sockets) {
                    sockets.add(conn);
                    index = sockets.size() - 1;
                }
                emit("onOpen", index, null);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                // The closed connection is still in the list, so indexOf finds its original index
                // here.
                emit("onClose", indexOf(conn), reason);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                emit("onMessage", indexOf(conn), message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                // conn is null for server-level errors, which are reported with index -1.
                // String.valueOf turns a null message into the text "null", so data is still set.
                emit("onError", conn == null ? -1 : indexOf(conn), String.valueOf(ex.getMessage()));
            }

            @Override
            public void onStart() {
                emit("onStart", -1, null);
            }
        };
        // Set before start() so the socket can bind an address still held by a recently closed
        // server.
        server.setReuseAddr(true);
    }

    private int indexOf(WebSocket conn) {
        synchronized (sockets) {
            return sockets.indexOf(conn);
        }
    }

    private void emit(String event, int socketIndex, String data) {
        WritableMap params = Arguments.createMap();
        params.putInt("socketIndex", socketIndex);
        // When data is null the key is left out of the map, so JS sees data as undefined for
        // onOpen and onStart.
        if (data != null) params.putString("data", data);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, params);
    }

    public void start() {
        server.start();
    }

    public void stop() throws IOException, InterruptedException {
        server.stop();
    }

    /** Sends the message to the client of that index; an index no client holds is reported as onError. */
    public void write(int socketIndex, String message) {
        WebSocket socket;
        synchronized (sockets) {
            socket = socketIndex >= 0 && socketIndex < sockets.size() ? sockets.get(socketIndex) : null;
        }
        // A departed client's slot still holds its socket, so isOpen catches writes to a closed
        // client as well as indexes outside the list.
        if (socket == null || !socket.isOpen()) {
            emit("onError", socketIndex, "no open socket at index " + socketIndex);
            return;
        }
        socket.send(message);
    }
}
