package com.alrivik.posRn

import com.alrivik.logan.LoganModule
import com.alrivik.utils.CustomWebViewManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.reactlibrary.webview.RNGigaWebViewManager

/** Registers the app's native modules and view managers. */
class PosAppPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf<NativeModule>(
            LoganModule(reactContext),
        )

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*>> =
        listOfNotNull<ViewManager<*>>(
            if (BuildConfig.HAS_CONTENT_SHELL) RNGigaWebViewManager(reactContext) else null,
            CustomWebViewManager(),
        )
}
