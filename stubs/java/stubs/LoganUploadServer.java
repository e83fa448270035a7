// Stand-in for the Logan upload endpoint (a server, not available here): an HTTP server on this
// machine's loopback that takes a log file POSTed as the body, with its name in the "fileDate"
// header, stores the body and its headers under its folder and answers 200; it answers 405 to
// another method and 400 to a request without a usable file name or with an empty body. Under
// /backup it also takes the page's database backups (SQLiteJavascriptInterface.backupDatabases): a
// zip as the file of a multipart POST, or as the body of a PUT with ?filename=, stored in backup/.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public final class LoganUploadServer {
    /** The port the start command serves on: http://127.0.0.1:5006/logan/upload */
    public static final int PORT = 5006;

    private final HttpServer server;
    private final File folder;

    private LoganUploadServer(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    /** Serves on 127.0.0.1:port (0: any free port) and stores what it receives in folder. */
    public static LoganUploadServer start(File folder, int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LoganUploadServer stub = new LoganUploadServer(http, folder);
        http.createContext("/", stub::handle);
        http.createContext("/backup", stub::handleBackup);
        http.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public File folder() {
        return folder;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String name = exchange.getRequestHeaders().getFirst("fileDate");
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "only POST takes a log file");
            } else if (name == null || !name.matches("[A-Za-z0-9._-]+")) {
                answer(exchange, 400, "no usable file name in the fileDate header");
            } else if (body.length == 0) {
                answer(exchange, 400, "empty log file");
            } else {
                folder.mkdirs();
                Files.write(new File(folder, name).toPath(), body);
                JSONObject headers = new JSONObject();
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                    headers.put(header.getKey(), String.join(",", header.getValue()));
                }
                Files.write(new File(folder, name + ".headers.json").toPath(),
                        headers.toString().getBytes(StandardCharsets.UTF_8));
                answer(exchange, 200, "stored " + name + " (" + body.length + " bytes)");
            }
        } catch (Exception e) {
            answer(exchange, 500, String.valueOf(e));
        }
    }

    private void handleBackup(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String query = exchange.getRequestURI().getRawQuery();
            String name = null;
            int from = 0, to = body.length;
            if ("PUT".equals(exchange.getRequestMethod()) && query != null && query.startsWith("filename=")) {
                name = java.net.URLDecoder.decode(query.substring(9), StandardCharsets.UTF_8.name());
            } else if ("POST".equals(exchange.getRequestMethod())) {
                // The one file part: its name in Content-Disposition, its bytes up to the closing boundary.
                String text = new String(body, StandardCharsets.ISO_8859_1);
                java.util.regex.Matcher part = java.util.regex.Pattern
                        .compile("^(--[^\r\n]+)\r\n[\\s\\S]*?filename=\"([^\"]+)\"[\\s\\S]*?\r\n\r\n").matcher(text);
                if (part.find()) {
                    name = part.group(2);
                    from = part.end();
                    to = text.indexOf("\r\n" + part.group(1) + "--", from);
                }
            }
            if (name == null || !name.matches("[A-Za-z0-9._-]+") || to <= from) {
                answer(exchange, 400, "no backup file in the request");
                return;
            }
            File backups = new File(folder, "backup");
            backups.mkdirs();
            Files.write(new File(backups, name).toPath(), java.util.Arrays.copyOfRange(body, from, to));
            answer(exchange, 200, "stored " + name);
        }
    }

    private static void answer(HttpExchange exchange, int code, String message) throws IOException {
        byte[] bytes = ("{\"code\":" + code + ",\"msg\":" + JSONObject.quote(message) + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
