// Stand-in for React Native (host runtime, not rebuilt): an array held on the Java side only.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
    final List<Object> values = new ArrayList<>();

    static Object unwrap(Object v) {
        if (v instanceof ReadableMap) return ((ReadableMap) v).toHashMap();
        if (v instanceof ReadableArray) return ((ReadableArray) v).toArrayList();
        return v;
    }

    @Override public int size() { return values.size(); }
    @Override public boolean isNull(int index) { return values.get(index) == null; }
    @Override public ReadableType getType(int index) { return JavaOnlyMap.typeOf(values.get(index)); }
    @Override public String getString(int index) { return (String) values.get(index); }
    @Override public double getDouble(int index) { return ((Number) values.get(index)).doubleValue(); }
    @Override public int getInt(int index) { return ((Number) values.get(index)).intValue(); }
    @Override public boolean getBoolean(int index) { return (Boolean) values.get(index); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
    @Override public ReadableArray getArray(int index) { return (ReadableArray) values.get(index); }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> out = new ArrayList<>();
        for (Object v : values) out.add(unwrap(v));
        return out;
    }

    @Override public void pushNull() { values.add(null); }
    @Override public void pushBoolean(boolean value) { values.add(value); }
    @Override public void pushDouble(double value) { values.add(value); }
    /**
     * pushInt keeps an Integer here, where React Native's JavaOnlyArray stores the int as a
     * Double.
     */
    @Override public void pushInt(int value) { values.add(value); }
    @Override public void pushString(String value) { values.add(value); }
    @Override public void pushMap(ReadableMap value) { values.add(value); }
    @Override public void pushArray(ReadableArray value) { values.add(value); }

    @Override
    public String toString() {
        // This gives JSON text, where React Native's JavaOnlyArray gives the toString text of its
        // backing list.
        return Arguments.toJson(this);
    }
}
