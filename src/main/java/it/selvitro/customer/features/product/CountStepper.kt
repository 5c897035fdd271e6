/*
 * Renders a bordered row with a minus button, the current count and a plus button, and reports
 * taps through onChange instead of holding its own state, so the caller must pass the new number
 * back in as value before the display changes. Each button's enabled flag combines the enabled
 * parameter with where value sits in range. Optional one-pixel dividers separate the three parts,
 * and test tags are built from tag with .minus, .value and .plus suffixes.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkRadius
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer

import kotlin.ranges.IntRange
import kotlin.ranges.coerceIn

/** Small quantity stepper; the emitted value is always clamped to [range]. */
@Composable
internal fun CountStepper(
    value: Int,
    range: IntRange,
    onChange: (Int) -> Unit,
    label: String,
    tag: String,
    modifier: Modifier = Modifier,
    dividers: Boolean = false,
    enabled: Boolean = true,
) {
    val shape = RoundedCornerShape(BkRadius.buttonSmall - 2.dp)
    Row(
        modifier = modifier
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line2, shape)
            .semantics {
                // The whole row is announced as one labelled control whose state is the number, so
                // screen readers hear the count without focusing the text.
                contentDescription = label
                stateDescription = value.toString()
                // This marks only the row's semantics as disabled; the buttons are disabled
                // separately through their own enabled flags.
                if (!enabled) disabled()
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Minus turns off once value reaches range.first. The clamp still matters when value
        // starts outside range: with value 7 and range 1..5, a minus tap emits 5. An empty range
        // such as 5..1 makes coerceIn throw.
        StepButton(
            vector = Icons.Outlined.Remove,
            label = stringResource(R.string.common_decrease),
            enabled = enabled && value > range.first,
            tag = "$tag.minus",
            onClick = { onChange((value - 1).coerceIn(range.first, range.last)) },
        )
        if (dividers) Divider()
        // Tabular figures (tnum) give every digit the same width, so with the 38 dp minimum width
        // the row keeps its size as the count changes.
        Text(
            text = value.toString(),
            modifier = Modifier
                .widthIn(min = 38.dp)
                .testTag("$tag.value"),
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = TextStyle(
                color = if (enabled) BkColor.ink else BkColor.faint,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                fontFeatureSettings = "tnum",
            ),
        )
        if (dividers) Divider()
        StepButton(
            vector = Icons.Outlined.Add,
            label = stringResource(R.string.common_increase),
            enabled = enabled && value < range.last,
            tag = "$tag.plus",
            onClick = { onChange((value + 1).coerceIn(range.first, range.last)) },
        )
    }
}

/**
 * A vertical rule as tall as a step button, so it spans the full height of the row.
 */
@Composable
private fun Divider() {
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(BkCustomer.Size.minTouch)
            .background(BkColor.line),
    )
}

/**
 * A square touch target of the minimum touch size. The icon inside has no description of its own
 * because the label is set on the Box semantics.
 */
@Composable
private fun StepButton(
    vector: ImageVector,
    label: String,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(BkCustomer.Size.minTouch)
            .testTag(tag)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                contentDescription = label
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (enabled) BkColor.azure else BkColor.faint,
        )
    }
}
