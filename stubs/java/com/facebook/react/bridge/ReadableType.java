// Stand-in for React Native (host runtime, not rebuilt).
package com.facebook.react.bridge;

public enum ReadableType { Null, Boolean, Number, String, Map, Array }
