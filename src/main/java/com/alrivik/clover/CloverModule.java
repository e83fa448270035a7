/*
 * Exposes a React Native module that sends JSON HTTP requests through an OkHttp client that trusts
 * only one bundled CA certificate. It resolves a JavaScript promise with the response body.
 * initClover must run first: it builds the client and stores it in customClient, and
 * sendCloverRequest later reads that field on a worker thread. Until initClover has run, the field
 * is null, so each request fails and rejects.
 */
package com.alrivik.clover;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.modules.network.ReactCookieJarContainer;

import org.json.JSONObject;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CloverModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext context;
    /**
     * At most four requests run at once; further submissions wait in the pool's queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(4);

    /**
     * This is null until initClover runs, and each later initClover call replaces it.
     */
    public OkHttpClient customClient = null;

    public CloverModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        return "CloverModule";
    }

    @ReactMethod
    public void initClover(int skVersion, int timeoutSeconds) throws Exception {
        // An skVersion of 1 selects device_ca_certificate.der; any other value, such as 2 or 0,
        // selects env_device_ca_certificate.der.
        boolean isV1 = skVersion == 1;
        String certFile = isV1
                ? "device_ca_certificate.der"
                : "env_device_ca_certificate.der";

        InputStream certInput = context.getAssets().open(certFile);
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty keystore, so the bundled CA added below becomes its
        // only trusted entry.
        keyStore.load(null, null);

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Certificate caCert = certificateFactory.generateCertificate(certInput);
        certInput.close();

        keyStore.setCertificateEntry("cloverRootCertificate", caCert);

        javax.net.ssl.TrustManagerFactory trustManagerFactory =
                javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        // Because the factory is built from that keystore, server chains are checked against the
        // single bundled CA rather than the system CAs.
        trustManagerFactory.init(keyStore);

        javax.net.ssl.X509TrustManager x509TrustManager = null;
        // The loop keeps the first X509TrustManager, because OkHttp's sslSocketFactory takes it
        // alongside the socket factory.
        for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
            if (tm instanceof javax.net.ssl.X509TrustManager) {
                x509TrustManager = (javax.net.ssl.X509TrustManager) tm;
                break;
            }
        }

        if (x509TrustManager == null) {
            throw new IllegalStateException("No X509TrustManager found");
        }

        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, new TrustManager[]{x509TrustManager}, new java.security.SecureRandom());

        // The same timeoutSeconds value applies to each phase separately. For example, 30 allows
        // up to 30 seconds to connect, 30 per read and 30 per write.
        customClient = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager)
                .hostnameVerifier((hostname, session) -> true) // ignore hostname
                .cookieJar(new ReactCookieJarContainer())
                .build();


    }

    @ReactMethod
    public void sendCloverRequest(String ip, ReadableMap requestBody, ReadableMap headers, String methodOfRequest, Promise promise) {
        // A null map is sent as the body "{}"; otherwise the map's entries are converted into a
        // JSON object.
        RequestBody body = RequestBody.create(
                requestBody == null ? "{}" : new JSONObject(requestBody.toHashMap()).toString(),
                okhttp3.MediaType.get("application/json; charset=utf-8")
        );

        Request.Builder requestBuilder = new Request.Builder().url(ip);

        // Null or empty becomes POST, and the value is upper-cased so that "get" matches GET. Any
        // unlisted method, such as PATCH, falls through to the default branch and is sent as POST.
        String method = (methodOfRequest == null || methodOfRequest.isEmpty())
                ? "POST"
                : methodOfRequest.toUpperCase();

        switch (method) {
            case "GET":
                // GET carries no body, so the body built above goes unused on this path.
                requestBuilder.get();
                break;
            case "PUT":
                requestBuilder.put(body);
                break;
            case "DELETE":
                requestBuilder.delete(body); // body is optional, technically OK to omit
                break;
            case "POST":
            default:
                requestBuilder.post(body);
                break;
        }
        if (headers != null) {
            ReadableMapKeySetIterator iter = headers.keySetIterator();
            while (iter.hasNextKey()) {
                String key = iter.nextKey();
                requestBuilder.addHeader(key, headers.getString(key));
            }
        }

        Request request = requestBuilder.build();
        // execute() blocks, so it runs on the pool. The promise resolves with the raw body
        // whatever the HTTP status, because OkHttp does not throw on 4xx or 5xx. Any exception,
        // such as a null client or an I/O failure, rejects with the code "Payment Error" and the
        // exception's message.
        executorService.submit(() -> {
            try {
                String responseBody = this.customClient.newCall(request).execute().body().string();
                promise.resolve(responseBody);
            } catch (Exception e) {
                promise.reject("Payment Error", e.getMessage());
            }
        });
    }

}
