// Stand-in for Amazon S3 (a cloud server) on this machine's loopback: path-style object PUT and GET
// (http://127.0.0.1:4569/<bucket>/<key>). It keeps each object PUT to it as a file under root(),
// decodes the SDK's aws-chunked uploads, and answers with the object's MD5 as its ETag.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public final class S3Server {
    public static final int PORT = 4569;
    public static final String ENDPOINT = "http://127.0.0.1:" + PORT;
    private static HttpServer server;

    private S3Server() {}

    /** The directory that holds the objects, as <bucket>/<key>. */
    public static File root() {
        return new File(System.getProperty("java.io.tmpdir"), "s3-stand-in");
    }

    public static synchronized void start() throws IOException {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            return; // another instance on this machine serves the same root
        }
        server.createContext("/", S3Server::handle);
        server.start();
    }

    /**
     * Any request is accepted without checking its Authorization header or signature, and a PUT
     * into a bucket that does not exist creates it; S3 answers 403 to a badly signed request and
     * 404 NoSuchBucket to a missing bucket.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root(), path);
        if (path.contains("..") || path.split("/").length < 3) {
            reply(exchange, 400, error("InvalidRequest"));
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
                // The chunk-signature of each chunk is dropped unread, while S3 verifies every
                // chunk's signature.
                body = unchunk(body);
            }
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
            reply(exchange, 200, new byte[0]);
        } else if ("GET".equals(exchange.getRequestMethod())) {
            if (file.isFile()) {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, error("NoSuchKey"));
            }
        } else {
            reply(exchange, 405, error("MethodNotAllowed"));
        }
    }

    /** aws-chunked: "<hex size>;chunk-signature=<sig>\r\n<data>\r\n", ending with a chunk of size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < body.length) {
            int eol = i;
            while (eol + 1 < body.length && !(body[eol] == '\r' && body[eol + 1] == '\n')) eol++;
            String header = new String(body, i, eol - i, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(body, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] error(String code) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A stored object comes back from GET as application/xml, unlike S3, which returns the
        // Content-Type given at upload (binary/octet-stream by default).
        if (body.length > 0) exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
