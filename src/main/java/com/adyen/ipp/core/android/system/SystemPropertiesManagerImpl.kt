/*
 * Reads the device's night mode, orientation and display rotation. Every property is a getter, so
 * each read reflects the configuration and display at that moment, and nothing is cached.
 */
package com.adyen.ipp.core.android.system

import android.content.Context
import android.content.res.Configuration
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.hardware.display.DisplayManager
import android.view.Display
import com.adyen.ipp.core.api.android.system.SystemPropertiesManager

internal class SystemPropertiesManagerImpl(private val applicationContext: Context) :
    SystemPropertiesManager {
    /**
     * uiMode packs several flags. The night mask isolates the night-mode bits before they are
     * compared with the "yes" value.
     */
    override val deviceIsInDarkMode: Boolean
        get() = applicationContext.resources.configuration.uiMode and UI_MODE_NIGHT_MASK == UI_MODE_NIGHT_YES

    override val deviceIsLandscape: Boolean
        get() = applicationContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * Only the default display's rotation is reported, as a Surface rotation constant.
     */
    override val deviceRotation: Int
        get() = (applicationContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(
            Display.DEFAULT_DISPLAY
        ).rotation
}
