// Stand-in for React Native (host runtime, not rebuilt): makes JS values, and turns them to and
// from JSON text for the host's console.
package com.facebook.react.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.List;
import java.util.Map;

public class Arguments {
    private static final Gson GSON = new Gson();

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    /** Turns a JS value (map, array, string, number, boolean or null) into JSON text. */
    public static String toJson(Object value) {
        return GSON.toJson(toJsonElement(value));
    }

    private static JsonElement toJsonElement(Object value) {
        if (value instanceof ReadableMap) value = ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) value = ((ReadableArray) value).toArrayList();
        if (value instanceof Map) {
            JsonObject o = new JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) o.add(String.valueOf(e.getKey()), toJsonElement(e.getValue()));
            return o;
        }
        if (value instanceof List) {
            JsonArray a = new JsonArray();
            for (Object v : (List<?>) value) a.add(toJsonElement(v));
            return a;
        }
        return GSON.toJsonTree(value);
    }

    /** Turns parsed JSON into the JS value a native method receives. */
    public static Object fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) return null;
        if (json.isJsonObject()) {
            WritableMap map = createMap();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                ((JavaOnlyMap) map).values.put(e.getKey(), fromJson(e.getValue()));
            }
            return map;
        }
        if (json.isJsonArray()) {
            WritableArray array = createArray();
            for (JsonElement e : json.getAsJsonArray()) ((JavaOnlyArray) array).values.add(fromJson(e));
            return array;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return p.getAsDouble();
        return p.getAsString();
    }
}
