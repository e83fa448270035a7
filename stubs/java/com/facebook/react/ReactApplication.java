// Stand-in for React Native (host runtime, not rebuilt).
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();

    default ReactHost getReactHost() {
        return null;
    }
}
