package com.alrivik.posRn

import com.alrivik.clover.CloverModule
import com.alrivik.logan.LoganModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers the app's native modules and view managers. */
class PosAppPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf<NativeModule>(
            LoganModule(reactContext),
            CloverModule(reactContext),
        )

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*>> =
        listOf<ViewManager<*>>(
        )
}
