package com.alrivik.posRn

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResultCaller
import com.dianping.logan.LoganGiga
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.network.OkHttpClientProvider
import com.alrivik.appprocess.RNBridgeAppProcess
import com.alrivik.features.StartOnPackageReplaced
import com.alrivik.modemdevice.CallerIdSystem
import com.alrivik.utils.SQLiteConnectionRegistry
import com.alrivik.utils.ServerManager
import com.alrivik.utils.Shell
import com.reactlibrary.CustomClientFactory
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
    companion object {
        private const val TAG = "MainActivity"
        private const val TABLET_MIN_WIDTH_DP = 600f
        private const val PHONE_MIN_ASPECT_RATIO = 1.7f
        private val AUTO_LAYOUT_FLAVORS = setOf("hanseatic", "hanseatic2", "horeca")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LoganGiga.w("[App:start] MainActivity.onCreate", 1)
        SplashScreenManager.registerOnActivity(this)
        // Passing null means no saved fragment or view state is restored when the activity is
        // recreated.
        super.onCreate(null)

        // Use the saved orientation if there is one, otherwise pick one on first launch.
        val orientationPrefs = getSharedPreferences("OrientationPrefs", Context.MODE_PRIVATE)
        // A stored value always wins. firstRunOrientation is used only when the key is absent, and
        // its result is not stored here.
        val orientation = if (orientationPrefs.contains("orientation")) {
            orientationPrefs.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        } else {
            firstRunOrientation()
        }
        this.requestedOrientation = orientation

        // PosDeviceInitializer is resolved via reflection; failures are logged and ignored.
        try {
            // If initGigaWebView throws, initPosServices is skipped too. Throwable also covers a
            // missing class or method and errors raised inside the invoked methods.
            val initCls = Class.forName("com.alrivik.posRn.PosDeviceInitializer")
            // invoke(null, ...) requires these to be static methods.
            initCls.getDeclaredMethod("initGigaWebView", MainActivity::class.java).invoke(null, this)
            initCls.getDeclaredMethod("initPosServices", MainActivity::class.java).invoke(null, this)
        } catch (e: Throwable) {
            Log.e(TAG, "POS device init failed", e)
        }

        Shell.preventAppGetKilledWhenLowMemory()
        ServerManager.initServer(this)
        OkHttpClientProvider.setOkHttpClientFactory(CustomClientFactory(true))

        // Register package replaced receiver
        val context: Context = applicationContext
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val pkgRepFilter = IntentFilter(Intent.ACTION_MY_PACKAGE_REPLACED)
        registerReceiver(StartOnPackageReplaced(), pkgRepFilter)

        // Start external hardware manager via reflection.
        try {
            // The application context is passed so the started manager does not keep a reference
            // to this activity.
            Class.forName("com.alrivik.posRn.PosDeviceInitializer")
                .getDeclaredMethod("startAPHMgr", Context::class.java)
                .invoke(null, context.applicationContext)
        } catch (e: Throwable) {
            Log.e(TAG, "APHMgr start failed", e)
        }
        Log.d(TAG, "onCreate: setup caller id system")
        // Clears handlers left from an earlier onCreate in this process before caller ID setup
        // runs.
        ServerManager.messageHandlers.clear()
        ServerManager.messageHandlers.add(RNBridgeAppProcess(this))
        CallerIdSystem.setup(context, usbManager)

        // Register Adyen Tap to Pay ActivityResultCaller
        try {
            Log.d(TAG, "onCreate: Adyen Tap to Pay is ENABLED, registering payment launcher")
            val adyenHelperClass = Class.forName("com.alrivik.adyentaptopay.AdyenLifecycleHelper")
            val registerMethod = adyenHelperClass.getDeclaredMethod(
                "registerPaymentLauncher",
                ActivityResultCaller::class.java
            )
            // This must run in onCreate. Activity result launchers cannot be registered once the
            // activity has started.
            registerMethod.invoke(null, this)
            Log.d(TAG, "onCreate: Adyen payment launcher registered via reflection")
        } catch (e: ClassNotFoundException) {
            // A missing class only warns, so builds without the Adyen module start normally.
            Log.w(TAG, "onCreate: Adyen helper class not found (Adyen disabled in build?)")
        } catch (e: Exception) {
            Log.e(TAG, "onCreate: Failed to register Adyen payment launcher", e)
        }
    }

    /**
     * Returns a locked orientation based on the display dimensions.
     * Tablets → sensor-based landscape (landscape ↔ reverse-landscape, both allowed).
     * Phones  → portrait.
     */
    private fun firstRunOrientation(): Int {
        // Only auto layout flavours pick an orientation from the screen size;
        // others fall back to landscape.
        if (!AUTO_LAYOUT_FLAVORS.contains("hanseatic2")) return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // If an entry is already saved, don't pick an orientation from the screen size.
        val entryPrefs = getSharedPreferences("EntryPrefs", Context.MODE_PRIVATE)
        // A non-empty saved entry keeps landscape and skips the screen-size check.
        if (!entryPrefs.getString("entry", "").isNullOrEmpty()) return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // Screen dimensions in dp.
        val dm = resources.displayMetrics
        // For example, 1080x2400 px at density 2.75 gives about 392.7x872.7 dp. 1920x1200 px at
        // density 1.5 gives 1280x800 dp.
        val dpWidth  = dm.widthPixels  / dm.density
        val dpHeight = dm.heightPixels / dm.density
        val shortDp  = minOf(dpWidth, dpHeight)
        val longDp   = maxOf(dpWidth, dpHeight)

        // Guards the division below when display metrics report a zero size.
        if (shortDp <= 0f) return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Phone: short side below tablet width AND tall/narrow aspect ratio.
        val isPhone  = shortDp < TABLET_MIN_WIDTH_DP && (longDp / shortDp) >= PHONE_MIN_ASPECT_RATIO
        Log.d(TAG, "firstRunOrientation: ${dpWidth}x${dpHeight}dp isPhone=$isPhone")
        return when {
            isPhone -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else    -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    override fun onStop() {
        super.onStop()
        // Checkpoint the SQLite WAL of all registered connections when going to background.
        SQLiteConnectionRegistry.checkpointAllAsync("TRUNCATE")
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "main"

    /** Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
     * which allows you to enable New Architecture with a single boolean flags [fabricEnabled] */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return ReactActivityDelegateWrapper(
            this,
            true,
            DefaultReactActivityDelegate(
                this,
                mainComponentName,
                DefaultNewArchitectureEntryPoint.fabricEnabled
            ))
    }

    /**
     * Align the back button behavior with Android S
     * where moving root activities to background instead of finishing activities.
     */
    override fun invokeDefaultOnBackPressed() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (!moveTaskToBack(false)) {
                // For non-root activities, use the default implementation to finish them.
                super.invokeDefaultOnBackPressed()
            }
            return
        }

        // Use the default back button implementation on Android S
        // because it's doing more than [Activity.moveTaskToBack] in fact.
        super.invokeDefaultOnBackPressed()
    }
}
