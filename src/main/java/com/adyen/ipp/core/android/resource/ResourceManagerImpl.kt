/*
 * Turns UiString values into text. Literal values pass straight through, and resource ids are
 * looked up in a Context for the active locale. A localised context is built once per locale and
 * cached, but only while preferred languages are set. Without them, the cache is emptied and the
 * application's own context is used.
 */
package com.adyen.ipp.core.android.resource

import android.content.Context
import com.adyen.ipp.core.api.android.LocaleProvider
import com.adyen.ipp.core.api.android.recreateWithLocale
import com.adyen.ipp.core.api.android.resource.ResourceManager
import com.adyen.ipp.core.api.android.ui.UiString
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

internal class ResourceManagerImpl(
    private val applicationContext: Context,
    private val localeProvider: LocaleProvider
) : ResourceManager {
    private val contextCache = ConcurrentHashMap<Locale, Context>()

    override fun resolveUiString(uiString: UiString): String {
        return when (uiString) {
            is UiString.Resource -> getContextForLocale(localeProvider.activeLocale).getString(
                uiString.resId,
                *uiString.args
            )

            is UiString.Value -> uiString.value
        }
    }

    private fun getContextForLocale(locale: Locale): Context {
        return if (localeProvider.hasPreferredLanguages()) {
            // computeIfAbsent on ConcurrentHashMap builds each locale's context at most once, even
            // when callers race.
            contextCache.computeIfAbsent(locale, applicationContext::recreateWithLocale)
        } else {
            // Dropping the cached contexts means they are rebuilt after preferred languages are
            // set again.
            contextCache.clear()
            applicationContext
        }
    }
}
