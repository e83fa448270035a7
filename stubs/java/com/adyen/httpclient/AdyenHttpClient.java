// Stand-in for the Adyen Java API library (not served): sends one request over HttpURLConnection
// with the Config's TLS context, hostname verifier and timeouts; an answer outside 2xx throws
// HTTPClientException carrying its body.
package com.adyen.httpclient;

import com.adyen.Config;
import com.adyen.constants.ApiConstants;
import com.adyen.model.RequestOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class AdyenHttpClient {

    /**
     * requestOptions is ignored here, whereas the library's client turns it into headers such as
     * an idempotency key. Only the given headers are set.
     */
    public String request(String endpoint, String requestBody, Config config, boolean withTimeout, RequestOptions requestOptions,
                          ApiConstants.HttpMethod method, Map<String, String> headers) throws IOException, HTTPClientException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                if (config.getSSLContext() != null) https.setSSLSocketFactory(config.getSSLContext().getSocketFactory());
                if (config.getHostnameVerifier() != null) https.setHostnameVerifier(config.getHostnameVerifier());
            }
            if (withTimeout) {
                connection.setConnectTimeout(config.getConnectionTimeoutMillis());
                connection.setReadTimeout(config.getReadTimeoutMillis());
            }
            connection.setRequestMethod(method.name());
            if (headers != null) headers.forEach(connection::setRequestProperty);
            if (requestBody != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(requestBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : read(in);
            if (code < 200 || code >= 300) throw new HTTPClientException("HTTP Exception " + code, code, body);
            return body;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
