// Stand-in for React Native (host runtime, not rebuilt): a native module as the JS side sees it.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    default void initialize() {}

    default void invalidate() {}
}
