/*
 * Builds a full-screen result view from a Scaffold with an optional top bar that holds a close
 * button. The body forwards every text and the button callback to ResultWidget, padded by the
 * values Scaffold supplies so it sits clear of the bar. Passing onClose turns on both the bar and
 * back-press handling, and leaving it null turns off both.
 */
package com.adyen.ipp.api.internal.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.adyen.ipp.api.internal.ui.components.widget.ResultWidget

/**
 * A UI layout component that displays a success or error result screen.
 *
 * @param isSuccess Determines whether the layout indicates a successful operation (`true`) or failure (`false`).
 * @param title The main heading text displayed at the top of the result screen (e.g., "Payment Successful").
 * @param modifier The [Modifier] for styling or layout adjustments of the entire layout.
 * @param subtitle Optional short descriptive text shown below the [title] (e.g., "Order #12345").
 * @param description Optional longer description for additional context or instructions.
 * @param buttonText Optional label for the call-to-action button.
 * @param onButtonClick Callback invoked when the call-to-action button is clicked. Defaults to [noOp].
 * @param onClose Optional callback for handling system back navigation. If `null`, no top bar is shown.
 */
@Composable
internal fun ResultLayout(
    isSuccess: Boolean,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    description: String? = null,
    buttonText: String? = null,
    onButtonClick: () -> Unit = ::noOp,
    onClose: (() -> Unit)? = null,
) {
    // When onClose is null the topBar slot emits nothing, so no bar height is reserved.
    Scaffold(
        modifier = modifier,
        topBar = { topBar(onClose) },
        content = { paddingValues ->
            resultWidgetContent(
                isSuccess,
                title,
                subtitle,
                description,
                buttonText,
                onButtonClick,
                paddingValues,
            )
        },
    )
}

/**
 * This emits nothing for a null onClose, so system back is not intercepted here and no bar is
 * drawn.
 */
@Composable
private fun topBar(onClose: (() -> Unit)?) {
    onClose?.let { handler ->
        BackHandler(enabled = true, handler)
        TopAppBar(
            title = emptyContentLambda,
            navigationIcon = {
                IconButton(
                    modifier = Modifier.size(48.dp),
                    onClick = handler,
                    content = closeIconLambda,
                )
            },
        )
    }
}

@Composable
private fun resultWidgetContent(
    isSuccess: Boolean,
    title: String,
    subtitle: String?,
    description: String?,
    buttonText: String?,
    onButtonClick: () -> Unit,
    paddingValues: PaddingValues,
) {
    // Scaffold's padding goes on ResultWidget's own modifier, while the caller's modifier stays on
    // the Scaffold.
    ResultWidget(
        isSuccess = isSuccess,
        title = title,
        modifier = Modifier.padding(paddingValues),
        subtitle = subtitle,
        description = description,
        buttonText = buttonText,
        onButtonClick = onButtonClick,
    )
}

/**
 * This is the default for onButtonClick, so a button can be shown without a handler and tapping it
 * does nothing.
 */
private fun noOp() = Unit
