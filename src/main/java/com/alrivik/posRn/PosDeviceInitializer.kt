/*
 * Sets up device services for MainActivity: a ContentShell-backed WebView with SQLite bridges,
 * printer and terminal REST APIs on the shared server, the TSE server, and APHMgr. initGigaWebView
 * skips devices whose name contains "Fire" or that the module sends to the system WebView, builds
 * the instance only until one attempt succeeds, and after that only counts calls. The SQLite
 * interface is offered over up to three transports (WebMessage, a JavaScript object named SQLite,
 * a MessagePort bridge) before the bridge script is injected and the start URL loaded.
 */
package com.alrivik.posRn

import android.content.Context
import android.provider.Settings
import android.util.Log
import android.webkit.WebView
import ccv.CCVTerminal
import com.futurepress.staticserver.FPStaticServerModule
import com.alrivik.appprocess.APHMgr
import com.alrivik.appprocess.TseProcess
import com.alrivik.printer.SunmiPrinterManager
import com.alrivik.terminal.CCVHttpServerHandler
import com.alrivik.utils.SQLiteContentShellMessagePortBridge
import com.alrivik.utils.SQLiteJavascriptInterface
import com.alrivik.utils.SQLiteWebMessageBridge
import com.alrivik.utils.ServerManager
import com.reactlibrary.webview.RNGigaWebViewManager
import com.reactlibrary.webview.RNGigaWebViewModule
import org.chromium.content_shell.ContentShellWebView

/**
 * POS device-specific initialization.
 *
 * Owns:
 * - Giga WebView creation
 * - SQLite WebView bridge injection
 * - Giga WebView URL pre-load
 * - Sunmi printer, CCV terminal, TSE services
 * - APHMgr start
 */
object PosDeviceInitializer {
    private const val TAG = "PosDeviceInit"
    /**
     * Stays 0 after a failed attempt, so the next call tries again; any value above 0 means the
     * WebView was built.
     */
    private var webViewInitCount = 0
    // ContentShell backend only; null when no MessagePort bridge could be created.
    private var contentShellSqliteBridge: SQLiteContentShellMessagePortBridge? = null
    // ------------------------------------------------------------------
    // Giga WebView
    // ------------------------------------------------------------------
    @JvmStatic
    fun initGigaWebView(activity: MainActivity) {
        val deviceName = Settings.Global.getString(
            activity.contentResolver, Settings.Global.DEVICE_NAME
        ) ?: "unknown"

        if (deviceName.contains("Fire") || RNGigaWebViewModule.useSystemWebView(activity)) return
        Log.d("WEBVIEW", "START")

        // Example: the first call builds and sets the count to 1; later calls only raise it to 2,
        // 3 and so on.
        if (webViewInitCount == 0) {
            try {
                RNGigaWebViewManager.webviewInstance = ContentShellWebView(activity)
                val sqlji = SQLiteJavascriptInterface(activity)
                val webview = RNGigaWebViewManager.webviewInstance

                // Wire JS callback: evaluate the script in the WebView on the UI thread.
                sqlji.setJsCallback { script ->
                    activity.runOnUiThread {
                        RNGigaWebViewManager.webviewInstance?.evaluateJavascript(script) {}
                    }
                }

                // WebMessage transport, only when the instance is a WebView.
                (webview as? WebView)?.let { wv -> SQLiteWebMessageBridge(wv, sqlji) }

                // Bridge-object transport: exposes the interface as `window.SQLite`.
                webview?.addJavascriptInterface(sqlji, "SQLite")

                // SQLite over MessagePort; on failure the legacy SQLite path stays active.
                try {
                    // Shuts down a bridge left by an earlier attempt that created it and then
                    // threw, before this attempt replaces it.
                    contentShellSqliteBridge?.shutdown()
                    // Null when webviewInstance is null, which makes isSupported false.
                    contentShellSqliteBridge = webview?.let {
                        SQLiteContentShellMessagePortBridge(it, sqlji)
                    }
                    sqlji.setContentShellBridgeController(object :
                        SQLiteJavascriptInterface.ContentShellBridgeController {
                        override fun requestBridge() {
                            contentShellSqliteBridge?.requestPort()
                        }
                        // Reads the field at each call, so it reports false once the catch below
                        // clears the bridge.
                        override fun isSupported() = contentShellSqliteBridge != null
                    })
                } catch (t: Throwable) {
                    contentShellSqliteBridge = null
                    Log.e("WEBVIEW", "ContentShell SQLite MessagePort bridge init failed; " +
                            "legacy SQLite fallback remains active", t)
                }

                // Runs after setJsCallback, so the evaluate-on-UI-thread callback is in place.
                sqlji.injectBridgeScriptViaCallback()

                val url = UrlBuilder.buildUrl(activity)
                // The URL loads only when the builder returns one and the static server starts;
                // otherwise the WebView stays built but empty, and the count still rises.
                if (url != null && FPStaticServerModule.forceStart(activity)) {
                    RNGigaWebViewManager.forceLoadUrl(url)
                }
            } catch (t: Throwable) {
                // Returning here skips the count increment, so a later call retries;
                // webviewInstance keeps whatever was assigned before the failure.
                Log.e("WEBVIEW", "ContentShellWebView init failed, falling back to system WebView", t)
                return
            }
            webViewInitCount++
        } else {
            webViewInitCount++
        }
    }

    // ------------------------------------------------------------------
    // POS services
    // ------------------------------------------------------------------
    @JvmStatic
    fun initPosServices(activity: MainActivity) {
        // The context is set before the printer REST APIs are registered on the shared server.
        SunmiPrinterManager.context = activity
        SunmiPrinterManager.createRestApis(ServerManager.server)

        // Each call puts a fresh terminal instance in place of any earlier one before its REST
        // APIs are registered on the same server.
        CCVTerminal.instance = CCVTerminal()
        CCVTerminal.mainActivity = activity
        CCVHttpServerHandler.createRestApis(ServerManager.server)

        TseProcess.initTseServer(activity)
    }

    @JvmStatic
    fun startAPHMgr(context: Context) {
        Log.d(TAG, "start APHMgr")
        APHMgr.start(context)
    }

}
