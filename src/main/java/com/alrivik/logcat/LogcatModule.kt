/*
 * Exposes promise-based methods to React Native JavaScript that drive the logcat object held by
 * APHMgr: configure an upload target and start, stop, upload now, report status and clean old
 * logs. Every call goes through a nullable reference, so when APHMgr.logcat is null the work is
 * skipped and the promise still resolves "ok". Any Exception thrown is turned into a promise
 * rejection carrying a method-specific error code.
 */
package com.alrivik.logcat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.alrivik.appprocess.APHMgr

class LogcatModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "LogcatModule"

  @ReactMethod
  fun startLogcat(bucket: String, region: String, accessKey: String, secretKey: String, storeId: String, deviceId: String, promise: Promise) {
    try {
      // Runs before startLog. When logcat is null, both calls are skipped.
      APHMgr.logcat?.configureS3(bucket, region, accessKey, secretKey, storeId, deviceId)
      APHMgr.logcat?.startLog()
      promise.resolve("ok")
    } catch (e: Exception) {
      promise.reject("LOGCAT_START_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun stopLogcat(promise: Promise) {
    try {
      APHMgr.logcat?.stopLog()
      promise.resolve("ok")
    } catch (e: Exception) {
      promise.reject("LOGCAT_STOP_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun uploadLogcatNow(promise: Promise) {
    try {
      APHMgr.logcat?.uploadLogsWithoutProgressReport()
      promise.resolve("ok")
    } catch (e: Exception) {
      promise.reject("LOGCAT_UPLOAD_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun getLogcatStatus(promise: Promise) {
    try {
      // With a null logcat the expression is null == false, which is false, so the status reads
      // "stopped". Otherwise "running" means logging is not disabled.
      val isRunning = APHMgr.logcat?.isLogDisable() == false
      promise.resolve(if (isRunning) "running" else "stopped")
    } catch (e: Exception) {
      promise.reject("LOGCAT_STATUS_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun cleanOldLogs(promise: Promise) {
    try {
      APHMgr.logcat?.cleanOldLogs()
      promise.resolve("ok")
    } catch (e: Exception) {
      promise.reject("LOGCAT_CLEAN_ERROR", e.message, e)
    }
  }
}
