package com.adyen.ipp.core.api.android

import java.util.Locale
import kotlinx.coroutines.flow.StateFlow

/**
 * Provides access to active primary locale, which is first of [updatePreferredLanguages].
 */
public interface LocaleProvider {
    /**
     * The active locale, or default if [updatePreferredLanguages] hasn't been called or provided valid languages.
     */
    public val activeLocale: Locale

    /**
     * The active locale, or default if [updatePreferredLanguages] hasn't been called or provided valid languages.
     */
    public val activeLocaleFlow: StateFlow<Locale>

    /**
     * `true` when there are [preferredLanguages].
     */
    public fun hasPreferredLanguages(): Boolean

    /**
     * Update [preferredLanguages] and receive a new [activeLocale].
     */
    public fun updatePreferredLanguages(preferredLanguages: List<String>)

    /**
     * Clear [preferredLanguages] and set [activeLocale] to default.
     */
    public fun clearPreferredLanguages()
}
