/*
 * Supplies React Native with the app's native modules and view managers; AppReactNativeHost
 * creates it, and React Native calls both methods with the app's React context. BuildConfig flags
 * decide at build time which web view module is registered and whether the content-shell view
 * manager is included.
 */
package com.alrivik.posRn

import com.aldario.websocketserver.RNWebsocketServerModule
import com.alrivik.adyen.AdyenModule
import com.alrivik.adyentaptopay.AdyenTapToPayModule
import com.alrivik.clover.CloverModule
import com.alrivik.entry.EntryModule
import com.alrivik.logan.LoganModule
import com.alrivik.logcat.LogcatModule
import com.alrivik.networkdiagnostics.NetworkDiagnosticsModule
import com.alrivik.orientation.OrientationModule
import com.alrivik.utils.CustomWebViewManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.obletix.ScanQrCodeModule
import com.reactlibrary.rnrestart.RNRestartAppAndroidModule
import com.reactlibrary.webview.RNGigaWebViewManager
import com.reactlibrary.webview.RNGigaWebViewModule

/** Registers the app's native modules and view managers. */
class PosAppPackage : ReactPackage {

    /**
     * Every module gets the same context. JS finds modules by name, and two entries with the same
     * name would clash, so the list holds exactly one of the two web view modules.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(
            InstallerModule(reactContext),
            WebViewPreferenceModule(reactContext),
            // Both are named RNGigaWebViewModule: the store build always uses the system web view.
            if (BuildConfig.IS_STORE_BUILD) StoreGigaWebViewModule(reactContext) else RNGigaWebViewModule(reactContext),
            EntryModule(reactContext),
            OrientationModule(reactContext),
            NetworkDiagnosticsModule(reactContext),
            RNRestartAppAndroidModule(reactContext),
            RNWebsocketServerModule(reactContext),
            ScanQrCodeModule(reactContext),
            AdyenModule(reactContext),
            AdyenTapToPayModule(reactContext),
            LoganModule(reactContext),
            LogcatModule(reactContext),
            CloverModule(reactContext),
        )

    /**
     * listOfNotNull drops the null left when HAS_CONTENT_SHELL is false, so that build registers
     * only CustomWebViewManager. The explicit type argument lets the nullable branch and the other
     * manager share one element type.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*>> =
        listOfNotNull<ViewManager<*>>(
            if (BuildConfig.HAS_CONTENT_SHELL) RNGigaWebViewManager(reactContext) else null,
            CustomWebViewManager(),
        )
}
