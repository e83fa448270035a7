/*
 * Application entry point that builds the React Native host and, in the main process, loads React
 * Native, Logan file logging, an ANR watchdog and Expo lifecycle dispatch. attachBaseContext and
 * initCommandLine reach a ContentShell helper by reflection and only log failures, so startup goes
 * on when that class is absent. onCreate installs Conscrypt in every process, then returns early
 * when the process name contains "process", so those processes skip the rest. initLogan runs
 * before initANRWatchDog, so the logger is configured before any ANR report or the boot record is
 * written to it.
 */
package com.alrivik.posRn

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import com.dianping.logan.LoganConfig
import com.dianping.logan.LoganGiga
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.github.anrwatchdog.ANRWatchDog
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper
import java.io.File
import java.security.Security
import org.conscrypt.Conscrypt
import org.json.JSONObject

class MainApplication : Application(), ReactApplication {

    /**
     * reactHost below is built from this wrapper.
     */
    override val reactNativeHost: ReactNativeHost =
        ReactNativeHostWrapper(
            this,
            AppReactNativeHost(this)
        )

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Reflective call into the ContentShell ApplicationHelper; failures are only logged.
        try {
            Class.forName("org.chromium.content_shell.ApplicationHelper")
                .getDeclaredMethod("attachBaseContext", Context::class.java, Application::class.java)
                .invoke(null, base, this)
        } catch (t: Throwable) {
            android.util.Log.e("MainApplication", "ContentShell init failed", t)
        }
    }

    // Reflective call into ApplicationHelper.initCommandLine(); failures are only logged.
    fun initCommandLine() {
        try {
            Class.forName("org.chromium.content_shell.ApplicationHelper")
                .getDeclaredMethod("initCommandLine")
                .invoke(null)
        } catch (t: Throwable) {
            android.util.Log.e("MainApplication", "ContentShell command line init failed", t)
        }
    }

    /**
     * Computed on each read from the wrapped reactNativeHost; whether the same host comes back
     * each time is up to createReactHost.
     */
    override val reactHost: ReactHost
        get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

    private fun _getProcessName(): String {
        // API 28 and above use the public getProcessName; older versions read
        // ActivityThread.currentProcessName by reflection.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) getProcessName()
        else {
            // Using reflection since ActivityThread is an internal API
            return try {
                val activityThreadClass = Class.forName("android.app.ActivityThread")
                val getProcessName = activityThreadClass.getDeclaredMethod("currentProcessName")
                // A null result fails this cast, and that exception, like any reflection
                // exception, is caught and gives "unknown". "unknown" does not contain "process",
                // so onCreate then runs the full main-process setup.
                return getProcessName.invoke(null) as String
            } catch (e: Exception) {
                "unknown"
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Position 1 puts Conscrypt ahead of the platform providers for every later lookup,
        // including the network code started below.
        Security.insertProviderAt(Conscrypt.newProvider(), 1) // set Conscrypt as default TLS engine

        val processName = _getProcessName()

        // Example: a process named "app:process1" stops here with only the provider installed,
        // while one named "app" continues.
        if (processName.contains("process")) {
            return
        }

        ReactNativeApplicationEntryPoint.loadReactNative(this)
        initLogan()
        initANRWatchDog()
        ApplicationLifecycleDispatcher.onApplicationCreate(this)
    }

    // Reflective call into StripeWebViewUpgrade.upgrade(); on failure the system WebView stays.
    private fun upgradeStripeWebView() {
        try {
            Class.forName("com.alrivik.posRn.stripe.StripeWebViewUpgrade")
                .getDeclaredMethod("upgrade", Application::class.java)
                .invoke(null, this)
        } catch (t: Throwable) {
            android.util.Log.e("MainApplication", "Stripe WebView upgrade failed; the system WebView stays", t)
        }
    }

    // Writes the last Stripe WebView upgrade report to Logan, as type 3 when the report contains "type":3.
    private fun logStripeWebViewUpgrade() {
        try {
            val report = Class.forName("com.alrivik.posRn.stripe.StripeWebViewUpgrade")
                .getDeclaredMethod("getLastReport")
                .invoke(null) as String? ?: return
            LoganGiga.w(report, if (report.contains("\"type\":3")) 3 else 1)
            LoganGiga.f()
        } catch (t: Throwable) {
            android.util.Log.e("MainApplication", "Failed to log the Stripe WebView upgrade", t)
        }
    }

    private fun initANRWatchDog() {
        // 2000 is the watchdog timeout in milliseconds; returning 0 from the interceptor asks for
        // no extra wait before the listener runs.
        ANRWatchDog(2000)
            .setANRInterceptor { duration ->
                Log.w("ANRWatchDog", "ANR detected after ${duration}ms, reporting now")
                0L // report immediately, don't wait
            }
            .setANRListener { error ->
                try {
                    val msg = "[ANR] App Not Responding\n${Log.getStackTraceString(error)}"
                    Log.e("ANRWatchDog", msg)
                    // Written as type 3, unlike the type 1 boot record, then flushed at once so
                    // the report reaches the file even if the app is killed soon after.
                    LoganGiga.w(msg, 3)
                    LoganGiga.f()
                } catch (e: Exception) {
                    Log.e("ANRWatchDog", "Failed to log ANR", e)
                }
            }
            .start()
    }

    private fun initLogan() {
        val config = LoganConfig.Builder()
            .setCachePath(filesDir.absolutePath)
            .setPath(loganLogDir(getExternalFilesDir(null), filesDir).absolutePath)
            .setEncryptKey16("0123456789012345".toByteArray())
            .setEncryptIV16("0123456789012345".toByteArray())
            .build()
        LoganGiga.init(config)
        logNativeBuild()
    }

    private fun logNativeBuild() {
        try {
            // The boot record is a JSON object written as type 1, with the app tag and event fixed
            // and the build version and code given inline.
            val obj = JSONObject()
            obj.put("type", 1)
            obj.put("appTag", "native:boot")
            obj.put("event", "native.boot")
            obj.put("versionName", "1.32.70")
            obj.put("versionCode", 1466)
            LoganGiga.w(obj.toString(), 1)
            LoganGiga.f()
        } catch (e: Exception) {
            Log.e("MainApplication", "Failed to log native build", e)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
    }

    companion object {
        // Logan log directory: prefers the external files dir and falls back to the internal
        // files dir when external storage is unavailable.
        @JvmStatic
        fun loganLogDir(externalDir: File?, internalDir: File): File =
            File(externalDir ?: internalDir, "logan_v1")
    }
}
