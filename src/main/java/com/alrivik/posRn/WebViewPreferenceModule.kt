/*
 * Stores a boolean USE_SYSTEM_WEB_VIEW flag for JavaScript callers in the private "rn-feature"
 * SharedPreferences file. The single bridge method writes only when the key is missing or holds a
 * different value. It resolves its promise with whether that write happened, and rejects it if the
 * write fails.
 */
package com.alrivik.posRn

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Bridge to persist the USE_SYSTEM_WEB_VIEW preference in SharedPreferences.
 */
class WebViewPreferenceModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "WebViewPreferenceModule"

  @ReactMethod
  fun setUseSystemWebView(value: Boolean, promise: Promise) {
    try {
      val prefs = reactContext.getSharedPreferences(RN_FEATURE, Context.MODE_PRIVATE)
      val previous = prefs.contains(USE_SYSTEM_WEB_VIEW) && prefs.getBoolean(USE_SYSTEM_WEB_VIEW, false)
      // A missing key counts as changed, so the first call always writes, even when value is
      // false.
      val changed = !prefs.contains(USE_SYSTEM_WEB_VIEW) || previous != value
      // commit writes synchronously and returns false on failure; an unchanged value skips the
      // write entirely.
      val persisted = if (changed) prefs.edit().putBoolean(USE_SYSTEM_WEB_VIEW, value).commit() else false
      if (changed && !persisted) {
        promise.reject("SET_USE_SYSTEM_WEB_VIEW_FAILED", "Failed to persist USE_SYSTEM_WEB_VIEW")
        return
      }
      promise.resolve(changed)
    } catch (e: Exception) {
      promise.reject("SET_USE_SYSTEM_WEB_VIEW_FAILED", e)
    }
  }

  companion object {
    private const val RN_FEATURE = "rn-feature"
    private const val USE_SYSTEM_WEB_VIEW = "USE_SYSTEM_WEB_VIEW"
  }
}
