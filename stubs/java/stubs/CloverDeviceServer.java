// Stand-in for a Clover device's REST server (a device, not rebuilt): HTTPS on this machine's
// loopback with the certificate in clover-device.p12, signed by the CA that the app's assets
// device_ca_certificate.der and env_device_ca_certificate.der hold. It keeps what the POS posts:
// POST <collection> stores the JSON body under a new "id" (a payment keeps its posted amount) and
// answers it with "result": "SUCCESS"; GET <collection>/<id> answers it, GET <collection> lists
// them; PUT <collection>/<id> merges the body into it; DELETE <collection>/<id> removes it. A body
// that is not a JSON object gets 400, an unknown id 404.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloverDeviceServer {
    /** The port the start command serves on: https://127.0.0.1:5007/ */
    public static final int PORT = 5007;
    private static final char[] PASSWORD = "clover-device".toCharArray();

    private final HttpsServer server;
    private final Map<String, JSONObject> objects = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    private CloverDeviceServer(HttpsServer server) {
        this.server = server;
    }

    /** Serves on 127.0.0.1:port (0: any free port). */
    public static CloverDeviceServer start(int port) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = CloverDeviceServer.class.getResourceAsStream("/clover-device.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        CloverDeviceServer device = new CloverDeviceServer(https);
        https.createContext("/", device::handle);
        https.start();
        return device;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        String method = exchange.getRequestMethod();
        JSONObject body;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            answer(exchange, 400, error("the body is not a JSON object: " + e.getMessage()));
            return;
        }
        try {
            synchronized (objects) {
                if ("POST".equals(method)) {
                    String id = Long.toString(ids.incrementAndGet());
                    JSONObject created = merge(new JSONObject(), body)
                            .put("id", id).put("result", "SUCCESS").put("createdTime", System.currentTimeMillis());
                    objects.put(path + "/" + id, created);
                    answer(exchange, 200, created);
                } else if ("GET".equals(method) && !objects.containsKey(path)) {
                    JSONArray elements = new JSONArray();
                    for (Map.Entry<String, JSONObject> e : objects.entrySet()) {
                        if (e.getKey().startsWith(path + "/")) elements.put(e.getValue());
                    }
                    answer(exchange, 200, new JSONObject().put("elements", elements));
                } else if (!objects.containsKey(path)) {
                    answer(exchange, 404, error("nothing at " + path));
                } else if ("GET".equals(method)) {
                    answer(exchange, 200, objects.get(path));
                } else if ("PUT".equals(method)) {
                    answer(exchange, 200, merge(objects.get(path), body));
                } else if ("DELETE".equals(method)) {
                    answer(exchange, 200, objects.remove(path).put("deleted", true));
                } else {
                    answer(exchange, 405, error(method + " is not served"));
                }
            }
        } catch (JSONException e) {
            answer(exchange, 500, error(String.valueOf(e)));
        }
    }

    private static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key));
        }
        return into;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
