/*
 * Holds the preferred-language list and derives the active locale from it, falling back to the
 * context's first locale at construction. The active locale is published as a StateFlow, so
 * observers see every change that updatePreferredLanguages or clearPreferredLanguages makes.
 */
package com.adyen.ipp.core.api.android

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Falls back to the context's first locale when no valid preferred language is set.
 */
public class DefaultLocaleProvider(
    context: Context
) : LocaleProvider {
    /**
     * Captured once, so later changes to the system locale are not picked up.
     */
    private val defaultLocale = context.resources.configuration.locales[0]
    private val preferredLanguagesState = MutableStateFlow<List<String>>(emptyList())
    private val activeLocaleState = MutableStateFlow(defaultLocale)

    override val activeLocale: Locale
        get() = activeLocaleState.value

    override val activeLocaleFlow: StateFlow<Locale> = activeLocaleState.asStateFlow()

    /**
     * This is true for any non-empty list, even when no tag was valid and activeLocale fell back
     * to the default.
     */
    override fun hasPreferredLanguages(): Boolean = preferredLanguagesState.value.isNotEmpty()

    override fun updatePreferredLanguages(preferredLanguages: List<String>) {
        // Copying the list keeps later changes by the caller from altering the stored state.
        preferredLanguagesState.value = preferredLanguages.toList()
        // The first valid tag wins. For ["", "fr-FR"], the empty tag yields a blank language and
        // is skipped, so French is chosen. If no tag is valid, the default is used.
        activeLocaleState.value = preferredLanguagesState.value
            .firstNotNullOfOrNull { Locale.forLanguageTag(it).takeIf { locale -> locale.isValidLanguage } }
            ?: defaultLocale
    }

    override fun clearPreferredLanguages() {
        preferredLanguagesState.value = emptyList()
        activeLocaleState.value = defaultLocale
    }

    /**
     * Rejects tags whose language is blank or "und".
     */
    private val Locale.isValidLanguage: Boolean
        get() = language.isNotBlank() && language != "und"
}
