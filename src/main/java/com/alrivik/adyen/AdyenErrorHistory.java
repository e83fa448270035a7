/*
 * Keeps the five newest error records in memory, newest first, and mirrors them as a JSON array in
 * private SharedPreferences so they survive a restart. The constructor reloads stored records and
 * passes their strings through sanitize again. record builds a sanitized record, trims the list,
 * saves it, and hands it to LoganGiga. read wraps the list as {"version":1,"errors":[...]}.
 * sanitize masks values whose key matches PRIVATE_FIELD, in JSON trees or key=value text, then
 * masks digit runs that look like card numbers.
 */
package com.alrivik.adyen;

import android.content.Context;
import android.content.SharedPreferences;

import com.dianping.logan.LoganGiga;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AdyenErrorHistory {
    /**
     * Most records kept; when a sixth arrives, the oldest is dropped.
     */
    private static final int LIMIT = 5;
    /**
     * Longer inputs are replaced outright; longer sanitized outputs are cut to this length.
     */
    private static final int DETAIL_LIMIT = 16_000;
    /**
     * Stored history longer than this is ignored rather than parsed.
     */
    private static final int HISTORY_LIMIT = 2_000_000;
    /**
     * Used with find, so a key matches if any part of it matches, e.g. "accessToken" or
     * "cardHolder"; pan and pin match only at the end, e.g. "userPin" but not "pinned".
     */
    private static final Pattern PRIVATE_FIELD = Pattern.compile("passphrase|password|secret|keyidentifier|authorization|token|"
            + "card|pan$|track|iban|shopper|customer|email|phone|address|nexoblob|securitytrailer|rejectedmessage|"
            + "saletoacquirerdata|paymentreceipt|cvv|cvc|pin$|expiry|accountnumber", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is a key not preceded by a word character, dot or hyphen, group 2 is ':' or '=' with
     * spaces, and group 3 is a quoted value or text up to '&', ',', ';' or a line end.
     */
    private static final Pattern ASSIGNMENT = Pattern.compile(
            "(?<![\\w.-])([\\w.-]++)[\"']?(\\s*[:=]\\s*)(\"(?:\\\\.|[^\"\\\\])*+\"|'[^']*+'|[^&\\r\\n,;]++)");
    /**
     * Matches 13 to 19 digits, each optionally followed by one space or hyphen, with no digit on
     * either side.
     */
    private static final Pattern CARD_NUMBER = Pattern.compile("(?<!\\d)(?:\\d[ -]?){12,18}\\d(?!\\d)");
    private final ArrayDeque<JsonObject> errors = new ArrayDeque<>();
    /**
     * Stays null if getSharedPreferences threw, and record then keeps records only in memory.
     */
    private SharedPreferences preferences;

    AdyenErrorHistory(Context context) {
        try {
            preferences = context.getSharedPreferences("adyen-errors-v1", Context.MODE_PRIVATE);
            String stored = preferences.getString("errors", "[]");
            // A missing or oversized stored value leaves the history empty.
            if (stored == null || stored.length() > HISTORY_LIMIT) return;
            for (JsonElement element : JsonParser.parseString(stored).getAsJsonArray()) {
                // Stored order is newest first, so the first five objects read are the newest.
                if (errors.size() >= LIMIT) break;
                if (!element.isJsonObject()) continue;
                JsonObject source = element.getAsJsonObject();
                JsonElement timestamp = source.get("timestamp");
                if (timestamp == null || !timestamp.isJsonPrimitive()
                        || !timestamp.getAsJsonPrimitive().isNumber()) continue;
                JsonObject error = new JsonObject();
                error.addProperty("timestamp", timestamp.getAsLong());
                // Values that are not JSON strings are dropped, including a stored httpStatus,
                // which is re-sanitized here.
                for (String key : new String[] {"id", "operation", "message", "response", "stack", "httpStatus"}) {
                    JsonElement value = source.get(key);
                    if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                        error.addProperty(key, sanitize(value.getAsString()));
                    }
                }
                // Records missing id, operation or message are skipped.
                if (error.has("id") && error.has("operation") && error.has("message")) errors.addLast(error);
            }
        } catch (RuntimeException | LinkageError | StackOverflowError ignored) {
            // Any failure discards records that were already loaded.
            errors.clear();
        }
    }

    synchronized void record(String operation, String message, String response, String stack, String status) {
        try {
            JsonObject error = new JsonObject();
            error.addProperty("id", "android-" + UUID.randomUUID());
            error.addProperty("timestamp", System.currentTimeMillis());
            error.addProperty("operation", operation);
            error.addProperty("message", sanitize(message));
            if (response != null) error.addProperty("response", sanitize(response));
            if (stack != null) error.addProperty("stack", sanitize(stack));
            if (status != null) error.addProperty("httpStatus", status);
            // Adding at the front keeps newest first, which the loading loop depends on.
            errors.addFirst(error);
            while (errors.size() > LIMIT) errors.removeLast();
            try {
                if (preferences != null) {
                    // apply writes asynchronously.
                    preferences.edit().putString("errors", array().toString()).apply();
                }
            } catch (RuntimeException | LinkageError | StackOverflowError ignored) {
                // The in-memory diagnostic remains available even when private storage is unusable.
            }
            // The logged text is the sanitized JSON record.
            LoganGiga.w("[Adyen] " + error, 3);
            LoganGiga.f();
        } catch (RuntimeException | LinkageError | StackOverflowError ignored) {
            // Recording an error must never throw to the caller.
        }
    }

    synchronized String read() {
        try {
            JsonObject history = new JsonObject();
            history.addProperty("version", 1);
            history.add("errors", array());
            return history.toString();
        } catch (RuntimeException | LinkageError | StackOverflowError ignored) {
            // Same shape as the normal result, with an empty list.
            return "{\"version\":1,\"errors\":[]}";
        }
    }

    private JsonArray array() {
        JsonArray array = new JsonArray();
        for (JsonObject error : errors) array.add(error);
        return array;
    }

    static String sanitize(String value) {
        return sanitize(value, 0);
    }

    private static String sanitize(String value, int depth) {
        if (value == null) return "";
        if (value.length() > DETAIL_LIMIT) return "[omitted: detail exceeds 16000 characters]";
        // Depth counts nested decoding passes, shared with redact.
        if (depth >= 12) return "[omitted: nesting limit]";
        try {
            JsonElement element = JsonParser.parseString(value);
            if (element.isJsonObject() || element.isJsonArray()) {
                String sanitized = redact(element, depth).toString();
                // Truncation can leave the JSON text unclosed.
                return sanitized.length() > DETAIL_LIMIT ? sanitized.substring(0, DETAIL_LIMIT) : sanitized;
            }
            // A JSON string literal such as "\"pin=1\"" decodes to pin=1, which differs from the
            // input, so it is sanitized again one level deeper.
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                    && !element.getAsString().equals(value)) return sanitize(element.getAsString(), depth + 1);
        } catch (RuntimeException ignored) {
            // Text that looks like JSON but fails to parse is dropped entirely.
            if (value.trim().startsWith("{") || value.trim().startsWith("[")) {
                return "[omitted: malformed JSON]";
            }
        }
        Matcher fields = ASSIGNMENT.matcher(value);
        StringBuilder redacted = new StringBuilder();
        int copied = 0;
        int cursor = 0;
        // For a key that is not private, scanning resumes after the separator, so "note=pin=42"
        // still finds pin=42.
        while (fields.find(cursor)) {
            cursor = fields.end(2);
            // Example: in "pin=1234&mode=x", group 3 is 1234, so "pin=" plus "[redacted]" is
            // appended, copied moves past 1234, and the result is "pin=[redacted]&mode=x".
            if (PRIVATE_FIELD.matcher(fields.group(1)).find()) {
                redacted.append(value, copied, fields.start(3)).append("[redacted]");
                copied = fields.end(3);
                cursor = copied;
            }
        }
        redacted.append(value, copied, value.length());
        // Runs after key redaction, so card-like numbers under any key are masked too.
        String sanitized = CARD_NUMBER.matcher(redacted).replaceAll("[redacted]");
        return sanitized.length() > DETAIL_LIMIT ? sanitized.substring(0, DETAIL_LIMIT) : sanitized;
    }

    private static JsonElement redact(JsonElement element, int depth) {
        if (element.isJsonObject()) {
            // Changes the parsed tree in place; a private key with a null value keeps the null.
            for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                if (depth >= 12 || (!field.getValue().isJsonNull()
                        && PRIVATE_FIELD.matcher(field.getKey()).find())) {
                    field.setValue(new JsonPrimitive("[redacted]"));
                } else field.setValue(redact(field.getValue(), depth + 1));
            }
        } else if (element.isJsonArray()) {
            for (int index = 0; index < element.getAsJsonArray().size(); index++) {
                // At depth 12 and below, every array element is masked instead of being visited.
                if (depth >= 12) {
                    element.getAsJsonArray().set(index, new JsonPrimitive("[redacted]"));
                    continue;
                }
                element.getAsJsonArray().set(index, redact(element.getAsJsonArray().get(index), depth + 1));
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            // String leaves go back through sanitize, so JSON or key=value text inside them is
            // also checked; numbers and booleans come back unchanged.
            return new JsonPrimitive(sanitize(element.getAsString(), depth + 1));
        }
        return element;
    }
}
