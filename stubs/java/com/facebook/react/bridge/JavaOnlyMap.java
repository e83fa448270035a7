// Stand-in for React Native (host runtime, not rebuilt): a map held on the Java side only.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
    final Map<String, Object> values = new LinkedHashMap<>();

    static ReadableType typeOf(Object v) {
        if (v == null) return ReadableType.Null;
        if (v instanceof Boolean) return ReadableType.Boolean;
        if (v instanceof Number) return ReadableType.Number;
        if (v instanceof String) return ReadableType.String;
        if (v instanceof ReadableMap) return ReadableType.Map;
        if (v instanceof ReadableArray) return ReadableType.Array;
        throw new IllegalArgumentException("Not a JS value: " + v.getClass());
    }

    @Override public boolean hasKey(String name) { return values.containsKey(name); }
    @Override public boolean isNull(String name) { return values.get(name) == null; }
    @Override public ReadableType getType(String name) { return typeOf(values.get(name)); }
    @Override public String getString(String name) { return (String) values.get(name); }
    @Override public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }
    @Override public int getInt(String name) { return ((Number) values.get(name)).intValue(); }
    @Override public boolean getBoolean(String name) { return (Boolean) values.get(name); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = new ArrayList<>(values.keySet()).iterator();
        return new ReadableMapKeySetIterator() {
            @Override public boolean hasNextKey() { return keys.hasNext(); }
            @Override public String nextKey() { return keys.next(); }
        };
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) out.put(e.getKey(), JavaOnlyArray.unwrap(e.getValue()));
        return out;
    }

    @Override public void putNull(String key) { values.put(key, null); }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    /**
     * putInt keeps an Integer here, where React Native's JavaOnlyMap stores the int as a Double.
     */
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }

    /** Like React Native's native map, whose text is not JSON. */
    @Override
    public String toString() {
        // React Native's JavaOnlyMap itself gives the toString text of its backing map here,
        // without the NativeMap wrapper.
        return "{ NativeMap: " + Arguments.toJson(this) + " }";
    }

    static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<>();
        for (Object o : items) l.add(o);
        return l;
    }
}
