/*
 * Sends one HTTP request and keeps its status code and body text. request takes any method, URL
 * and optional JSON body; post and get send to port 5005 on the loopback address.
 */
package com.alrivik.posRn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A plain HTTP client for the tests: curl's part. */
public final class Http {
    public final int code;
    public final String body;

    private Http(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public static Http request(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        // Connecting may take up to 5 s, and reading the answer up to 30 s.
        c.setReadTimeout(30000);
        // A null body sends no output and no Content-Type, as for a GET.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // For a status of 400 or more, HttpURLConnection throws from getInputStream, so the error
        // stream is read instead. That stream may be null, and then the body is an empty string.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) in.transferTo(buf);
        return new Http(code, buf.toString(StandardCharsets.UTF_8));
    }

    public static Http post(String path, String body) throws Exception {
        return request("POST", "http://127.0.0.1:5005" + path, body);
    }

    public static Http get(String path) throws Exception {
        return request("GET", "http://127.0.0.1:5005" + path, null);
    }
}
