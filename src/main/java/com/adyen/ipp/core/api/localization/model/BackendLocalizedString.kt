package com.adyen.ipp.core.api.localization.model

import kotlinx.serialization.Serializable

/**
 * Model class for localized string from backend.
 *
 * [key] a key for lookup of the string resource.
 * [englishText] default English text from backend, shown as a fallback.
 * [args] arguments for the string resource.
 */
@Serializable
data class BackendLocalizedString(
    val key: String,
    val englishText: String,
    val args: List<String>,
)
