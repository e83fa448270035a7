/*
 * Bridges JavaScript calls to a native scanner screen: startScan launches ScannerActivity for a
 * result and parks the caller's promise in one shared field, and onActivityResult later resolves
 * it with the "qr" extra or rejects it. A second startScan is rejected while a promise is pending.
 * cancelScan rejects and clears the pending promise. The module registers itself as an activity
 * event listener at construction so that results reach it.
 */
package com.obletix

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = ScanQrCodeModule.NAME)
class ScanQrCodeModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), ActivityEventListener {

  /**
   * Non-null exactly while a scan is outstanding; every path that settles it sets it back to null,
   * so a later startScan is not rejected as busy.
   */
  private var pendingPromise: Promise? = null

  init {
    reactContext.addActivityEventListener(this)
  }

  override fun getName(): String = NAME

  // Example method
  @ReactMethod
  fun multiply(a: Double, b: Double, promise: Promise) {
    promise.resolve(a * b)
  }

  // Launches the scanner; the promise settles in onActivityResult
  @ReactMethod
  fun startScan(options: ReadableMap?, promise: Promise) {
    try {
      if (pendingPromise != null) {
        promise.reject("busy", "Scanner is already running")
        return
      }

      val activity = reactApplicationContext.currentActivity
      if (activity == null) {
        promise.reject("no_activity", "No current activity available")
        return
      }

      // Stored before the launch so that each catch block below can clear it again.
      this.pendingPromise = promise

      val intent = Intent(activity, ScannerActivity::class.java)

      // Optional args
      options?.let { m ->
        if (m.hasKey("title")) {
          m.getString("title")?.let { intent.putExtra("scanText", it) }
        }
      }

      activity.startActivityForResult(intent, REQ_CODE)

    } catch (e: ActivityNotFoundException) {
      pendingPromise = null
      promise.reject("activity_not_found", "ScannerActivity not found", e)
    } catch (e: SecurityException) {
      pendingPromise = null
      promise.reject("permission_denied", "Required permissions are missing", e)
    } catch (e: Exception) {
      pendingPromise = null
      promise.reject("unexpected_error", e.message ?: "Unknown error", e)
    }
  }

  @ReactMethod
  fun cancelScan() {
    pendingPromise?.reject("cancelled", "user cancelled")
    pendingPromise = null
  }

  override fun onActivityResult(
    activity: Activity,
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    if (requestCode != REQ_CODE) return

    // A null promise here means cancelScan already settled it, so a late result from the scanner
    // is discarded.
    val p = pendingPromise ?: return
    pendingPromise = null

    // Any other result code, such as RESULT_CANCELED, rejects with the code "cancelled"; a missing
    // "qr" extra resolves with null.
    if (resultCode == Activity.RESULT_OK) {
      val qr = data?.getStringExtra("qr")
      p.resolve(qr)
    } else {
      val err = data?.getStringExtra("error") ?: "no result"
      p.reject("cancelled", err)
    }
  }

  override fun onNewIntent(intent: Intent) { /* no-op */ }

  companion object {
    const val NAME = "ScanQrCode"
    private const val REQ_CODE = 9911
  }
}
