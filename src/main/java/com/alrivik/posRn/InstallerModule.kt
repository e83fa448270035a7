/*
 * Reports to JavaScript the package name of the installer that PackageManager records for this
 * app. The promise resolves with that name, which may be null when none is recorded, or rejects
 * with INSTALLER_ERROR if the lookup throws.
 */
package com.alrivik.posRn

import android.content.pm.PackageManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class InstallerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String  = "InstallerModule"

  @ReactMethod
  fun getInstaller(promise: Promise) {
    try {
      val packageManager: PackageManager = reactApplicationContext.packageManager
      val installerPackage = packageManager.getInstallerPackageName(reactApplicationContext.packageName)

      promise.resolve(installerPackage)

    } catch (e: Exception) {
      promise.reject("INSTALLER_ERROR", e)
    }
  }
}
