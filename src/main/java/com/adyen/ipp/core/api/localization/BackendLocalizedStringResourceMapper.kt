package com.adyen.ipp.core.api.localization

import com.adyen.ipp.core.api.android.ui.StringResourceMapper
import com.adyen.ipp.core.api.android.ui.UiString
import com.adyen.ipp.core.api.localization.model.BackendLocalizedString
import com.adyen.ipp.core.localization.getStringResource

/**
 * Maps a combination of resource key from backend to resource key from our strings.xml to convert arguments from backend into
 * string resource. Fallbacks to default english text if resource key from backend is unknown.
 */
class BackendLocalizedStringResourceMapper : StringResourceMapper<BackendLocalizedString> {
    override fun mapToUiString(value: BackendLocalizedString) = value.toUiString()

    /**
     * A null input gives null, not the English fallback.
     */
    override fun mapToUiStringOrNull(value: BackendLocalizedString?) = value?.toUiString()
}

/**
 * When the key has no string resource, englishText is shown and args are not used. Otherwise args
 * are passed in list order.
 */
private fun BackendLocalizedString.toUiString(): UiString = this
    .getStringResource()
    ?.let { UiString.Resource(res = it, *args.toTypedArray()) }
    ?: UiString.Value(value = englishText)
