package com.dianping.logan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends one log file as the body of a POST to the URL, with the request headers, and hands the
 * HTTP status and the answer's body to the callback; when no answer comes (the server cannot be
 * reached, the file cannot be read) the status is 0 and the body the error.
 */
public class SendLogDefaultRunnableGiga extends SendLogRunnable {
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    private String url;
    private SendLogCallback sendLogCallback;
    private Map<String, String> requestHeader;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSendLogCallback(SendLogCallback sendLogCallback) {
        this.sendLogCallback = sendLogCallback;
    }

    public void setRequestHeader(Map<String, String> requestHeader) {
        this.requestHeader = requestHeader;
    }

    @Override
    public void sendLog(File logFile) {
        int status;
        byte[] body;
        HttpURLConnection connection = null;
        try (InputStream in = new FileInputStream(logFile)) {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(logFile.length());
            connection.setRequestProperty("Content-Type", "binary/octet-stream");
            if (requestHeader != null) {
                for (Map.Entry<String, String> header : requestHeader.entrySet()) {
                    // A null value is sent as an empty header.
                    connection.setRequestProperty(header.getKey(), header.getValue() == null ? "" : header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                copy(in, out);
            }
            status = connection.getResponseCode();
            InputStream answer = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (answer != null) {
                try (InputStream a = answer) {
                    copy(a, bytes);
                }
            }
            body = bytes.toByteArray();
        } catch (Exception e) {
            status = 0;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        } finally {
            if (connection != null) connection.disconnect();
        }
        if (sendLogCallback != null) {
            sendLogCallback.onLogSendCompleted(status, body);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            out.write(chunk, 0, n);
        }
    }
}
