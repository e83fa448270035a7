// Stand-in for React Native (host runtime, not rebuilt).
package com.facebook.react.turbomodule.core.interfaces;

public interface TurboModule {}
