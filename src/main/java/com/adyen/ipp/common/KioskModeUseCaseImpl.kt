/*
 * Decides whether kiosk mode applies, and stores the kiosk flag and PIN alignment taken from
 * parameters through KioskModeDataSource. Kiosk mode needs a tablet-sized device and also either
 * the parameter flag or a width that requires it. Data source failures are logged and never
 * thrown: reads fall back to false or null, and writes simply return.
 */
package com.adyen.ipp.common

import com.adyen.ipp.api.internal.kiosk.KioskModeDataSource
import com.adyen.ipp.api.internal.kiosk.KioskModeManager
import com.adyen.ipp.api.ui.MerchantUiParameters.KioskModeUiParameters.PinInputAlignment
import com.adyen.ipp.core.api.android.system.SystemSizeManager
import com.adyen.ipp.core.logging.api.Logger
import com.adyen.ipp.core.logging.api.e
import com.adyen.ipp.core.logging.api.methodCall
import com.github.michaelbull.result.get
import com.github.michaelbull.result.getOr
import com.github.michaelbull.result.onErr
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

internal class KioskModeUseCaseImpl(
    @JvmField val systemSizeManager: SystemSizeManager,
    @JvmField val kioskModeDataSource: KioskModeDataSource,
    @JvmField val logger: Logger
) : KioskModeManager {
    override suspend fun isKioskModeEnabled(): Boolean {
        logger.methodCall("KioskModeUseCaseImpl", "isKioskModeEnabled")

        // A failed read counts as false, so the width rule alone can still turn kiosk mode on.
        kioskModeDataSource.getKioskModeEnabledFromParameters()
            .onErr { error ->
                logger.e("KioskModeUseCaseImpl", "data source failed to getKioskModeEnabledFromParameters", error)
            }
            .getOr(false)
            .let { isKioskModeEnabledFromParameters ->
                val isTabletSized = systemSizeManager.deviceIsTabletSizedStream
                    .filterNotNull()
                    .first()
                // Like the tablet check, this waits for the first non-null emission, so the call
                // suspends until both streams hold a value.
                val widthRequiresKioskMode = systemSizeManager.deviceWidthRequiresKioskModeStream.filterNotNull().first()
                // Example: tablet-sized, parameter false, width requires kiosk gives true. A
                // device that is not tablet-sized gives false whatever the other two values are.
                return isTabletSized
                    && (
                    isKioskModeEnabledFromParameters
                        || widthRequiresKioskMode
                    )
            }
    }
    override fun isKioskModeEnabledNonSuspend(isKioskModeEnabledFromParameters: Boolean): Boolean {
        logger.methodCall("KioskModeUseCaseImpl", "isKioskModeEnabledNonSuspend")
        // Reads the current stream values without waiting, and a null counts as false. So this can
        // return false where the suspend version, after waiting, returns true.
        return (systemSizeManager.deviceIsTabletSizedStream.value ?: false)
            && (isKioskModeEnabledFromParameters || (systemSizeManager.deviceWidthRequiresKioskModeStream.value ?: false))
    }
    override suspend fun setKioskModeEnabledFromParameters(isKioskModeEnabledFromParameters: Boolean) {
        logger.methodCall("KioskModeUseCaseImpl", "setKioskModeEnabledFromParameters")
        // A failed save is only logged, and the method still returns normally.
        kioskModeDataSource.saveKioskModeEnabledFromParameters(isKioskModeEnabledFromParameters).onErr { error ->
            logger.e("KioskModeUseCaseImpl", "data source failed to saveKioskModeEnabledFromParameters", error)
        }
    }
    override suspend fun getKioskPinInputAlignment(): PinInputAlignment? {
        logger.methodCall("KioskModeUseCaseImpl", "getKioskPinInputAlignment")

        // get() turns an error into null, so a failure looks the same as having no stored
        // alignment.
        return kioskModeDataSource.getKioskPinInputAlignmentFromParameters()
            .onErr { error ->
                logger.e("KioskModeUseCaseImpl", "data source failed to getKioskPinInputAlignmentFromParameters", error)
            }.get()
    }
    override suspend fun setKioskPinInputAlignmentFromParameters(kioskPinInputAlignmentFromParameters: PinInputAlignment?) {
        logger.methodCall("KioskModeUseCaseImpl", "setKioskPinInputAlignmentFromParameters")
        // A null alignment is passed straight to the data source, and failures are only logged.
        kioskModeDataSource.saveKioskPinInputAlignmentFromParameters(kioskPinInputAlignmentFromParameters).onErr { error ->
            logger.e("KioskModeUseCaseImpl", "data source failed to saveKioskPinInputAlignmentFromParameters", error)
        }
    }
}
