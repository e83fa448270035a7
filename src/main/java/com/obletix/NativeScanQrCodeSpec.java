/*
 * Declares the JavaScript-facing contract of a React Native module registered under the name
 * ScanQrCode. Concrete subclasses supply the method bodies and return their results to JavaScript
 * through the Promise argument.
 */
package com.obletix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeScanQrCodeSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ScanQrCode";

  public NativeScanQrCodeSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    // JavaScript looks the module up by this string, so changing NAME breaks those lookups.
    return NAME;
  }

  @ReactMethod
  public abstract void multiply(double a, double b, Promise promise);

  @ReactMethod
  public abstract void startScan(@Nullable ReadableMap options, Promise promise);

  /**
   * This method takes no Promise, so JavaScript receives no completion result from it.
   */
  @ReactMethod
  public abstract void cancelScan();
}
