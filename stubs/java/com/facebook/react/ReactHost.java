// Stand-in for React Native (host runtime, not rebuilt): the new-architecture host.
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

public interface ReactHost {
    ReactContext getCurrentReactContext();
}
