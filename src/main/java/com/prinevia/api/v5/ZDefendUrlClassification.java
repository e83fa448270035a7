/*
 * Synchronously rejects any URL that is not http or https with a host, then posts a scan_url
 * command through k0 inside e0.a. The reply, read back through an AtomicReference, becomes a
 * threat or an error, and both reach the callback through e0.b.
 */
package com.prinevia.api.v5;

import androidx.ExplicitUqs.C;
import androidx.ExplicitUqs.e0;
import androidx.ExplicitUqs.i0;
import androidx.ExplicitUqs.k0;

import java.net.URI;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class ZDefendUrlClassification {
    private static final String TAG = "ZDefendUrlClassification";

    public static void classifyUrl(String str, ZDefendUrlClassificationCallback callback) {
        try {
            URI uri = new URL(str).toURI();
            String urlScheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
            if (!urlScheme.equals("http") && !urlScheme.equals("https")) {
                throw new IllegalArgumentException("Invalid URL scheme");
            }
            if (uri.getHost() == null || uri.getHost().isEmpty()) {
                throw new IllegalArgumentException("Invalid URL host");
            }
        } catch (Exception ex) {
            // Parse errors and the checks above all reach the caller as IllegalArgumentException
            // carrying the original message.
            throw new IllegalArgumentException(ex.getMessage());
        }
        e0.a(() -> {
            i0 threat;
            String err = "no_listeners";
            try {
                JSONObject data = new JSONObject();
                data.put("url", str);
                // Starts empty: if no reply is set before get() below, parsing "" throws and the
                // caught exception text becomes the error.
                AtomicReference<String> jsonResult = new AtomicReference<>("");
                C handle = k0.a();
                ((k0) handle).a("com.prinevia.api.internal.scan_url", data.toString(), jsonResult::set);
                JSONObject jsonResultObj = new JSONObject(jsonResult.get());
                if (jsonResultObj.has("error")) {
                    err = jsonResultObj.getString("error");
                    threat = null;
                } else if (jsonResultObj.has("status") && "no_listeners".equals(jsonResultObj.getString("status"))) {
                    threat = null;
                } else {
                    threat = jsonResultObj.has("threat") ? new i0(jsonResultObj.getJSONObject("threat")) : null;
                    err = null;
                }
            } catch (Exception e) {
                err = e.toString();
                threat = null;
            }
            Exception error = err != null ? new Exception(err) : null;

            // The result is built even on failure, so a null threat with a non-null error still
            // reports isSafe() true. "no_listeners" stays the error when the reply status says so.
            ZDefendUrlClassificationResult result = new ZDefendUrlClassificationResult(str, threat);
            e0.b(() -> callback.onUrlClassificationResult(result, error));
        });
    }

    public static void mitigateWebThreats() {
        e0.e();
    }
}
