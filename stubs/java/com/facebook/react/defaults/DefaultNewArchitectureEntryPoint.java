// Stand-in for React Native (host runtime, not rebuilt).
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
    public static boolean fabricEnabled = true;
}
