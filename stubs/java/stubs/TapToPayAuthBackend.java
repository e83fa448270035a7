// Stand-in for the merchant's Tap to Pay backend (a server; not available here): on
// POST /api/adyen/tap-to-pay-auth it takes {merchantAccount, setupToken, isSandbox, store?} and
// answers {"sdkData": …}, the session data for the SDK (base64 JSON that answers the setup token).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONObject;

public final class TapToPayAuthBackend {
    public static final int PORT = 18015;
    public static final String URL = "http://127.0.0.1:" + PORT;
    private static HttpServer server;

    private TapToPayAuthBackend() {}

    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/api/adyen/tap-to-pay-auth", TapToPayAuthBackend::auth);
        server.start();
    }

    private static void auth(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, new JSONObject().put("error", "POST only"));
                return;
            }
            JSONObject request;
            try {
                request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                send(exchange, 400, new JSONObject().put("error", "Body is not a JSON object"));
                return;
            }
            String merchantAccount = request.optString("merchantAccount");
            String setupToken = request.optString("setupToken");
            if (merchantAccount.isEmpty() || setupToken.isEmpty()) {
                send(exchange, 400, new JSONObject().put("error", "merchantAccount and setupToken are required"));
                return;
            }
            JSONObject session = new JSONObject()
                    .put("setupToken", setupToken)
                    .put("merchantAccount", merchantAccount)
                    .put("store", request.optString("store", null))
                    .put("environment", request.optBoolean("isSandbox") ? "test" : "live")
                    .put("issuedAt", System.currentTimeMillis());
            String sdkData = Base64.getEncoder().encodeToString(session.toString().getBytes(StandardCharsets.UTF_8));
            send(exchange, 200, new JSONObject().put("sdkData", sdkData));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
