// Stand-in for the react-native-static-server fork's FPStaticServerModule (a library fork, not
// served): forceStart serves filesDir/dist over HTTP on 127.0.0.1:8888, the address UrlBuilder
// builds, restarting the server if it already runs.
package com.futurepress.staticserver;

import android.content.Context;
import android.util.Log;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public class FPStaticServerModule {
    private static final String TAG = "FPStaticServer";
    private static final int PORT = 8888;
    private static HttpServer server;

    /** (Re)starts the server over filesDir/dist; true when it listens. */
    public static synchronized boolean forceStart(Context context) {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        File root = new File(context.getFilesDir(), "dist");
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            s.createContext("/", exchange -> serve(root, exchange));
            s.start();
            server = s;
            return true;
        } catch (IOException e) {
            Log.e(TAG, "cannot serve " + root + " on " + PORT, e);
            return false;
        }
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        try {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (file.isDirectory()) file = new File(file, "index.html");
            boolean inside = file.getPath().startsWith(root.getCanonicalPath() + File.separator);
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (!inside || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".js") || name.endsWith(".mjs")) return "text/javascript";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".svg")) return "image/svg+xml";
        if (name.endsWith(".wasm")) return "application/wasm";
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }
}
