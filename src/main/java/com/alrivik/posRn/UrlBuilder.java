/*
 * Builds the local URL the app loads: the saved entry path on a fixed localhost port, followed by
 * URL-encoded build settings as query parameters. Returns null when no entry has been saved.
 */
package com.alrivik.posRn;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {

    public static String buildUrl(Context context) {
        String baseUrl = "http://localhost:8888/";

        SharedPreferences sharedPreferences = context.getSharedPreferences("EntryPrefs", Context.MODE_PRIVATE);
        String entry = sharedPreferences.getString("entry", "");

        // A missing key yields the default "", so a missing entry and an empty entry both return
        // null.
        if (entry.isEmpty()) {
            return null;
        }

        // HashMap has no fixed order, so the order of parameters in the query can vary. Example:
        // entry main.html gives the base, then main.html?, then four key=value pairs joined by &.
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("cn", BuildConfig.COUNTRY);
        queryParams.put("flavor", BuildConfig.APP_FLAVOR);
        queryParams.put("skipImportUsers", BuildConfig.SKIP_IMPORT_USERS);
        queryParams.put("os", "android");

        // The entry is inserted without encoding, so it must already be a valid path.
        String url = String.format("%s%s?%s", baseUrl, entry, encodeUrlParams(queryParams));

        return url;
    }

    private static String encodeUrlParams(Map<String, String> params) {
        StringBuilder queryStringBuilder = new StringBuilder();
        boolean isFirstParam = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                if (!isFirstParam) {
                    queryStringBuilder.append("&");
                } else {
                    isFirstParam = false;
                }
                // URLEncoder uses form encoding: a space becomes +, and & or = inside a value
                // becomes %26 or %3D.
                queryStringBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is required on every Java platform, so this branch is not expected to run.
                e.printStackTrace();
            }
        }
        return queryStringBuilder.toString();
    }
}
