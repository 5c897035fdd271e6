/*
 * Renders the vertical tender call-to-action as a muted subtitle, a ghost button and an optional
 * error line, stacked 8 dp apart. All visual state comes from the model, and the button only
 * reports taps through onClick. The caller owns starting the request and updating busy and error.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkGhostButton
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer

/**
 * CTA that broadcasts a vertical tender request. Renders nothing when
 * [VerticalTenderModel.available] is false; shows [VerticalTenderModel.error]
 * below the button when present.
 */
@Composable
fun VerticalTenderButton(
    model: VerticalTenderModel,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning early emits no layout at all, so the modifier and its spacing are not applied
    // while unavailable.
    if (!model.available) return
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(R.string.garavert_cta_sub),
            style = TextStyle(color = BkColor.muted, fontSize = 14.sp, lineHeight = 20.sp),
            modifier = Modifier.testTag("verticalTender.sub"),
        )
        // While busy, the label switches to the sending text and the button is disabled. The click
        // handler also checks busy, which guards against a repeated send. The handler is
        // remembered with model and onClick as keys, so a new model rebuilds it and it never reads
        // a stale busy value.
        BkGhostButton(
            text = stringResource(if (model.busy) R.string.booking_request_sending else R.string.garavert_cta),
            onClick = remember(model, onClick) { { if (!model.busy) onClick() } },
            enabled = enabled && !model.busy,
            leading = Icons.Outlined.Groups,
            modifier = Modifier.testTag("verticalTender.cta"),
        )
        // The error string is shown verbatim. Null adds no child, so no extra 8 dp gap appears.
        model.error?.let {
            Text(
                text = it,
                style = TextStyle(color = BkCustomer.Colors.dangerInk, fontSize = 14.sp),
                modifier = Modifier.testTag("verticalTender.error"),
            )
        }
    }
}
