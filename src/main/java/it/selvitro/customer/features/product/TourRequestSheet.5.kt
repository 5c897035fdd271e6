/*
 * Draws the day cells of a tour-date calendar grid and the icon arrows beside it. GridDay asks the
 * model for a date's TourDayState, picks text and background colours from that state and from
 * whether the date equals model.date, and calls model.pick only for tappable days. Its own
 * semantics replace the child text's, so assistive tools announce the full date label instead of
 * the bare day number. Arrow is a minimum-touch-size icon button whose label comes from its
 * semantics.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer

// One day cell of the calendar grid; only free days can be picked.
@Composable
private fun GridDay(model: TourRequestModel, date: String, strings: Strings) {
    val state = model.state(date)
    val selected = date == model.date
    val tappable = state == TourDayState.FREE
    // Selection is checked first, so a selected date always shows white on ink whatever its state;
    // days neither free nor full fall through to the faint colour.
    val textColor = when {
        selected -> Color.White
        state == TourDayState.FREE -> BkColor.ink
        state == TourDayState.FULL -> BkColor.danger.copy(alpha = 0.50f)
        else -> BkColor.faint
    }
    val cell = RoundedCornerShape(8.dp)
    val fullDescription = TourDateLabels.full(date, strings.language)
    // Only selected and full days get a fill; the full-day wash is a light 8% danger tint behind
    // 50% danger text.
    val background = when {
        selected -> BkColor.ink
        state == TourDayState.FULL -> BkColor.danger.copy(alpha = 0.08f)
        else -> Color.Transparent
    }
    val container = Modifier
        .fillMaxWidth()
        .height(40.dp)
        .background(background, cell)
    // With enabled false, taps on non-free days are ignored, and the click never reaches
    // model.pick.
    val clickable = container.clickable(
        enabled = tappable,
        role = Role.Button,
        onClick = { model.pick(date) },
    )
    // Clearing drops the child Text's day-number node, so the role must be set again here;
    // non-free days are also flagged disabled.
    val described = clickable.clearAndSetSemantics {
        this.contentDescription = fullDescription
        this.selected = selected
        this.role = Role.Button
        if (!tappable) this.disabled()
    }
    Box(modifier = described, contentAlignment = Alignment.Center) {
        // Tabular figures keep every day number the same width, so single- and double-digit days
        // line up in the grid.
        Text(
            TourDateLabels.dayNumber(date),
            style = TextStyle(
                color = textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFeatureSettings = "tnum",
            ),
        )
    }
}

@Composable
private fun Arrow(icon: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    // Placing semantics after clickable attaches the label to the same node that carries the
    // button role and enabled state.
    val descriptor = Modifier
        .size(BkCustomer.Size.minTouch)
        .clickable(
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
        .semantics { contentDescription = label }
    Box(
        modifier = descriptor,
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            // purely decorative: the label is provided by the semantics above
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (enabled) BkColor.ink else BkColor.faint,
        )
    }
}
