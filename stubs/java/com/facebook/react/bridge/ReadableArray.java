// Stand-in for React Native (host runtime, not rebuilt): a JS array handed to native code.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    boolean isNull(int index);

    ReadableType getType(int index);

    String getString(int index);

    double getDouble(int index);

    int getInt(int index);

    boolean getBoolean(int index);

    ReadableMap getMap(int index);

    ReadableArray getArray(int index);

    ArrayList<Object> toArrayList();
}
