/*
 * Holds a static local HTTP server on port 5005 and the single WebSocket connected at "/live".
 * initServer routes OPTIONS on every path and GET "/" through a shared callback that sets CORS
 * headers, then starts listening. After any server error it listens again on a new thread 10
 * seconds later. Text frames from the socket are passed to every registered MessageHandler, and
 * sendMessage wraps an event and its data in a JSON envelope sent over the last connected socket.
 */
package com.alrivik.utils;

import android.content.Context;
import android.text.TextUtils;

import com.alrivik.modemdevice.base.MessageHandler;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.body.StringBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.util.ArrayList;
import java.util.List;

public class ServerManager {
    /**
     * Each new "/live" connection replaces this field, and the closed callback is empty, so the
     * field keeps pointing at the last socket.
     */
    public static WebSocket posSocket = null;
    // The POST routes parse their JSON body themselves: read it as text whatever its Content-Type, so
    // that a form-typed body still reaches them and an unreadable one gets their 400.
    public static AsyncHttpServer server = new AsyncHttpServer() {
        @Override
        public void post(String regex, HttpServerRequestCallback callback) {
            addAction("POST", regex, callback, headers -> new StringBody());
        }
    };

    /**
     * When no socket has connected yet, the message is dropped without error.
     */
    public static void sendMessage(String event, JsonObject jsonObject) {
        JsonObject message = new JsonObject();
        message.addProperty("event", event);
        message.add("data", jsonObject);
        if (posSocket != null) {
            posSocket.send(message.toString());
        }
    }

    /**
     * Sends data as a JSON string value rather than a nested object.
     */
    public static void sendMessage(String event, String data) {
        JsonObject message = new JsonObject();
        message.addProperty("event", event);
        message.addProperty("data", data);
        if (posSocket != null) {
            posSocket.send(message.toString());
        }
    }

    public static List<MessageHandler> messageHandlers = new ArrayList<>();

    /**
     * Echoes the requested headers and method, or "*" when the request names none.
     */
    public static final HttpServerRequestCallback HTTP_SERVER_REQUEST_CALLBACK = (request, response) -> {
        Headers responseHeaders = response.getHeaders();
        Headers headers = request.getHeaders();
        String accessControlRequestHeaders = headers.get("access-control-request-headers");
        String accessControlRequestMethod = headers.get("access-control-request-method");
        String origin = headers.get("origin");
        String cookie = headers.get("cookie");
        // Only the app's own page gets its origin back, which lets it read answers to requests
        // with credentials; any other origin gets "*", which browsers refuse with credentials.
        responseHeaders.set("Access-Control-Allow-Origin", SQLiteWebMessageBridge.ALLOWED_ORIGINS.contains(origin) ? origin : "*");
        responseHeaders.set("Access-Control-Allow-Credentials", "true");
        responseHeaders.set("Access-Control-Allow-Headers", TextUtils.isEmpty(accessControlRequestHeaders) ? "*" : accessControlRequestHeaders);
        responseHeaders.set("Access-Control-Allow-Methods", TextUtils.isEmpty(accessControlRequestMethod) ? "*" : accessControlRequestMethod);
        // Browsers may cache the preflight answer for 86400 seconds, which is one day.
        responseHeaders.set("Access-Control-Max-Age", "86400");
        // Each request cookie pair is echoed as its own Set-Cookie header; for example, "a=1; b=2"
        // yields "a=1" and "b=2".
        if (!TextUtils.isEmpty(cookie)) {
            for (String pair : cookie.split(";")) {
                if (!TextUtils.isEmpty(pair.trim())) {
                    responseHeaders.add("Set-Cookie", pair.trim());
                }
            }
        }
        // Answer CORS preflight requests directly.
        if ("OPTIONS".toLowerCase().equals(request.getMethod().toLowerCase())) {
            response.send("application/json; charset=utf-8", "{}");
        }
    };

    public static void initServer(Context context) {
        server.addAction("OPTIONS", ".*", HTTP_SERVER_REQUEST_CALLBACK);
        server.get("/", (request, response) -> {
            HTTP_SERVER_REQUEST_CALLBACK.onRequest(request, response);
            response.end();
        });
        // Every error starts another thread that waits 10 seconds and then calls listen on the
        // same port.
        server.setErrorCallback(ex -> {
            Thread reStartThread = new Thread(() -> {
                try {
                    Thread.sleep(10000L);
                } catch (Exception ignored) {
                }
                server.listen(5005);
            });
            reStartThread.start();
        });
        server.listen(5005);
        // Registered after listen; the handler list is iterated on each text frame.
        server.websocket("/live", ((webSocket, request) -> {
            posSocket = webSocket;
            posSocket.setClosedCallback(e -> {

            });
            posSocket.setStringCallback(s -> {
                for (MessageHandler messageHandler : messageHandlers) {
                    messageHandler.triggerEvent(s);
                }
            });
        }));
    }
}
