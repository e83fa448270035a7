/*
 * Abstract JNI bridge for the PerformanceToolkit hybrid object. Construction obtains a native
 * handle from initHybrid, stores it, and registers it with HybridObject. Subclasses supply the
 * three ArrayBuffer sample getters and the current and maximum refresh rates.
 */
package com.jalderix.nitro.performancetoolkit

import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.ArrayBuffer
import com.jalderix.nitro.core.HybridObject

/**
 * JNI spec for HybridObject PerformanceToolkit.
 */
@Suppress(
  "ClassName", "camelcase", "RedundantSuppression", "KotlinJniMissingFunction", "PLATFORM_CLASS_MAPPED_TO_KOTLIN",
  "LocalVariableName", "RedundantUnitReturnType", "unused", "RedundantSemicolon"
)
abstract class HybridPerformanceToolkitSpec: HybridObject() {
  @DoNotStrip
  private var mHybridData: HybridData = initHybrid()

  /**
   * Runs after the mHybridData initializer because Kotlin runs initializers in declaration order,
   * so the handle already exists here.
   */
  init {
    super.updateNative(mHybridData)
  }

  /**
   * Updates the local field before forwarding, so this class and HybridObject hold the same
   * handle.
   */
  override fun updateNative(hybridData: HybridData) {
    mHybridData = hybridData
    super.updateNative(hybridData)
  }

  private external fun initHybrid(): HybridData

  abstract fun getCpuUsageBuffer(): ArrayBuffer

  abstract fun getUiFpsBuffer(): ArrayBuffer

  abstract fun getMemoryUsageBuffer(): ArrayBuffer

  abstract fun getDeviceCurrentRefreshRate(): Double

  abstract fun getDeviceMaxRefreshRate(): Double

  companion object {
    private const val TAG = "HybridPerformanceToolkitSpec"
  }
}
