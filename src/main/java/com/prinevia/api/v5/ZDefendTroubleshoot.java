/*
 * Fetches troubleshooting details and log text by posting command names with JSON payloads through
 * k0 inside e0.a, then delivering the parsed replies to the caller's callback through e0.b. Both
 * public getZLog overloads funnel into the private one, which sets the log type in the request.
 * VPN and ALL logs first send a separate request command.
 */
package com.prinevia.api.v5;

import androidx.ExplicitUqs.C;
import androidx.ExplicitUqs.J_2;
import androidx.ExplicitUqs.e0;
import androidx.ExplicitUqs.k0;
import androidx.ExplicitUqs.l0;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZDefendTroubleshoot {

    public interface TroubleshootDetailsCallback {
        void onTroubleshootDetails(JSONArray details);
    }

    public interface ZLogCallback {
        void onZLog(String log);
    }

    public interface ZLogTypeCallback {
        void onZLog(String log, ZLogType type);
    }

    public static void getTroubleshootDetails(TroubleshootDetailsCallback callback) {
        e0.a(() -> {
            C handle = k0.a();
            // Reply handler: unparseable text becomes the one-element array
            // [{"key":"error","val":<exception text>}], so the callback always receives an array.
            l0 methods = text -> {
                JSONArray details;
                try {
                    details = new JSONArray(text);
                } catch (JSONException e) {
                    // report the parse failure as a single key/value entry
                    JSONObject error = new JSONObject();
                    try {
                        error.put("key", "error");
                        error.put("val", e.toString());
                    } catch (JSONException ignored) {
                    }
                    JSONArray errorDetails = new JSONArray();
                    errorDetails.put(error);
                    details = errorDetails;
                }
                final JSONArray result = details;
                e0.b(() -> callback.onTroubleshootDetails(result));
            };
            ((k0) handle).a("com.prinevia.advanced_troubleshoot.advanced_details", "{}", methods);
        });
    }

    public static void getZLog(ZLogCallback callback) {
        // Callers that give no type get the NORMAL log.
        getZLog(callback, ZLogType.ZLOG_NORMAL);
    }

    public static void getZLog(ZLogTypeCallback callback, ZLogType type) {
        // The one-argument lambda only fits ZLogCallback, so this resolves to the private overload
        // and reattaches the type for the caller.
        getZLog(z -> callback.onZLog(z, type), type);
    }

    private static void getZLog(ZLogCallback callback, ZLogType zlogType) {
        e0.a(() -> {
                    // This request is sent with no reply handler, before the text request below.
                    if (zlogType == ZLogType.ZLOG_VPN || zlogType == ZLogType.ZLOG_ALL) {
                        ((k0)k0.a()).a("com.prinevia.zvpn.public_log.request", "{}", null);
                    }
                    // strip the "ZLOG_" prefix
                    String type = zlogType.name().substring(5);

                    // ZLOG_VPN, for example, yields the payload {"type":"VPN"}.
                    JSONObject data = new JSONObject();
                    try {
                            if (type == null) {
                                    data.put("type", JSONObject.NULL);
                            } else {
                                    data.put("type", type);
                            }
                    } catch (JSONException e) {
                    }

                    String json = data.toString();
                    C handle = k0.a();
                    l0 methods = text -> {
                        // The callback receives the "ZLOG" entry read from the reply text, with ""
                        // as the last argument.
                        String val = (String)J_2.a(J_2.a(text).a, "ZLOG", "");
                        e0.b(() -> callback.onZLog(val));
                    };
                    ((k0)handle).a("com.prinevia.public_log.get.text", json, methods);
        });
    }
}
