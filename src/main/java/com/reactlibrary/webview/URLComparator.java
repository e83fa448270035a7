/*
 * Compares two URL strings loosely: scheme and host ignore case, the path must match exactly, and
 * query parameters are compared as key-sorted maps with timestamp left out. Input that fails to
 * parse counts as unequal, and an opaque URL matches only an identical string.
 */
package com.reactlibrary.webview;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class URLComparator {
    public static boolean areUrlsEqual(String url1, String url2) {
        try {
            URI uri1 = new URI(url1);
            URI uri2 = new URI(url2);
            // An opaque URL (about:blank) has no host or path: it matches only the same string.
            if (uri1.isOpaque() || uri2.isOpaque()) return url1.equals(url2);
            // Port, user info and fragment are not compared, so URLs that differ only in those
            // count as equal.
            if (equalsIgnoreCase(uri1.getScheme(), uri2.getScheme()) && equalsIgnoreCase(uri1.getHost(), uri2.getHost()) && Objects.equals(uri1.getPath(), uri2.getPath())) {
                // Parameter order does not matter, because both sides become sorted maps.
                return getSortedQueryMap(uri1.getQuery()).equals(getSortedQueryMap(uri2.getQuery()));
            }
            return false;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls are equal, for example the schemes of two relative URIs.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    // Query parameters in key order, ignoring "timestamp"
    private static Map<String, String> getSortedQueryMap(String query) {
        Map<String, String> queryMap = new TreeMap<>();
        if (query != null && !query.isEmpty()) {
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                // The limit of 2 keeps any further '=' inside the value, and a bare key maps to an
                // empty string.
                String[] keyValue = pair.split("=", 2);
                String key = keyValue[0];
                if (!"timestamp".equalsIgnoreCase(key)) {
                    // With a duplicate key the later value wins, so "a=1&a=2" equals "a=2".
                    queryMap.put(key, keyValue.length > 1 ? keyValue[1] : "");
                }
            }
        }
        return queryMap;
    }
}
