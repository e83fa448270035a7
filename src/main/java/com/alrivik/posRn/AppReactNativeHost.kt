package com.alrivik.posRn

import android.app.Application
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost

/** The app's React Native host: the packages whose native modules and view managers JS sees. */
class AppReactNativeHost(application: Application) : DefaultReactNativeHost(application) {

    override fun getPackages(): List<ReactPackage> = listOf(PosAppPackage())

    override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

    override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

    override fun isNewArchEnabled(): Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED

    override fun isHermesEnabled(): Boolean = BuildConfig.IS_HERMES_ENABLED
}
