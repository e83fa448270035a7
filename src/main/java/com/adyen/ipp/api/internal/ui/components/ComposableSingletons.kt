/*
 * Holds composable lambdas built once at top level, so callers pass the same instance on every
 * recomposition instead of allocating a new lambda each time. The empty content and close icon
 * fill the result screen's top bar, and the two preview lambdas render ResultLayout in its success
 * and failure states.
 */
package com.adyen.ipp.api.internal.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.adyen.ipp.api.internal.ui.preview.PreviewConfiguration

internal val emptyContentLambda: @Composable (() -> Unit) = { emptyContent() }
internal val closeIconLambda: @Composable (() -> Unit) = { closeIconContent() }
internal val continuePreviewLambda: @Composable ((PreviewConfiguration) -> Unit) =
    { continuePreviewContent(it) }
internal val cancelPreviewLambda: @Composable ((PreviewConfiguration) -> Unit) =
    { cancelPreviewContent(it) }

@Composable
internal fun emptyContent() = Unit

@Composable
internal fun closeIconContent() {
    // With a null contentDescription, accessibility services get no label from the icon itself.
    Icon(imageVector = Icons.Filled.Close, contentDescription = null)
}

@Composable
private fun continuePreviewContent(previewConfiguration: PreviewConfiguration) {
    // This is the success variant with a button but no click or close handler, so the default
    // no-op applies and no top bar appears.
    ResultLayout(
        isSuccess = true,
        title = "Title",
        subtitle = "Subtitle",
        buttonText = "Continue",
    )
}

@Composable
private fun cancelPreviewContent(previewConfiguration: PreviewConfiguration) {
    // This is the failure variant of the same layout, differing only in state and button label.
    ResultLayout(
        isSuccess = false,
        title = "Title",
        subtitle = "Subtitle",
        buttonText = "Cancel",
    )
}
