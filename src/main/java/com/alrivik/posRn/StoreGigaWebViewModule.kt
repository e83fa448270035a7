/*
 * Exposes a React Native native module that hands JavaScript one fixed constant,
 * USE_SYSTEM_WEB_VIEW, set to true.
 */
package com.alrivik.posRn

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

internal class StoreGigaWebViewModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "RNGigaWebViewModule"
  override fun getConstants(): Map<String, Any> = mapOf("USE_SYSTEM_WEB_VIEW" to true)
}
