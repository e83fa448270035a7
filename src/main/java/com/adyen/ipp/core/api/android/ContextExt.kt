/*
 * Returns a new Context with this one's configuration copied and the locale replaced, leaving the
 * receiver unchanged.
 */
package com.adyen.ipp.core.api.android

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

public fun Context.recreateWithLocale(locale: Locale): Context =
    Configuration(resources.configuration)
        .apply { setLocale(locale) }
        .let(this::createConfigurationContext)
