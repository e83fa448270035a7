/*
 * Loads the native PerformanceToolkit library through a static entry point. A flag makes later
 * calls return at once, but only after a load has succeeded.
 */
package com.jalderix.nitro.performancetoolkit

import android.util.Log
import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
class PerformanceToolkitOnLoad {
  companion object {
    private const val TAG = "PerformanceToolkitOnLoad"
    private var didLoad = false
    /**
     * Initializes the native part of "PerformanceToolkit".
     * This method is idempotent and can be called more than once.
     */
    @JvmStatic
    fun initializeNative() {
      if (didLoad) return
      try {
        Log.i(TAG, "Loading PerformanceToolkit C++ library...")
        System.loadLibrary("PerformanceToolkit")
        Log.i(TAG, "Successfully loaded PerformanceToolkit C++ library!")
        didLoad = true
      } catch (e: Error) {
        Log.e(TAG, "Failed to load PerformanceToolkit C++ library! Is it properly installed and linked? " +
                    "Is the name correct? (see `CMakeLists.txt`, at `add_library(...)`)", e)
        throw e
      }
    }
  }
}
