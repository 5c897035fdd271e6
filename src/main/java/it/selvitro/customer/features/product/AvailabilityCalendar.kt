/*
 * Renders a month availability picker: a bar with previous and next month buttons around a title,
 * and a fixed-height grid of day cells driven by an AvailabilityModel. The grid places leading
 * blank slots and then the month's day keys into weeks of seven. It asks the model for each day's
 * state against today's key and forwards taps to model.tap. Each cell draws a range band, a
 * gradient highlight when selected, the day number and, in Tour style, an availability dot, and
 * exposes one spoken description. The month bar shows model.month and moves it through
 * previousMonth and nextMonth.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkRadius
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.FitText
import it.selvitro.customer.design.LocalAppLanguage
import it.selvitro.customer.format.CalendarDay
import it.selvitro.customer.format.DateLabels

import java.time.Instant

/** Height of one day row when a month needs six week rows. */
private val MinCellHeight = 48.dp
/**
 * Gap between week rows, counted into AvailabilityGridHeight: 48 * 6 + 2 * 5 = 298dp.
 */
private val RowSpacing = 2.dp

/** Height of a full six-row grid. */
val AvailabilityGridHeight = MinCellHeight * 6 + RowSpacing * 5

/**
 * Month grid of tappable day cells over the given model, below a row of weekday headers.
 */
@Composable
fun AvailabilityCalendar(model: AvailabilityModel, style: CalendarStyle, modifier: Modifier = Modifier, unavailableLabel: String? = null) {
    // Passed to the weekday headers and to every DayCell so spoken and visible labels use the app
    // language rather than the device locale.
    val lang = LocalAppLanguage.current
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The weekday row is a visual summary, not useful accessibility information for each date.
        Row(modifier = Modifier.fillMaxWidth().clearAndSetSemantics {}) {
            // The fit step scales each header down so it fits its column.
            for (header in DateLabels.weekdayHeaders(lang)) {
                FitText(
                    text = AnnotatedString(header),
                    style = TextStyle(color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center),
                    modifier = Modifier.weight(1f),
                    minScale = 0.5f,
                )
            }
        }
        val month = model.month
        // Number of empty slots before the first day, so day one lands under its weekday header.
        val leading = CalendarDay.leadingBlanks(month)
        val days = CalendarDay.days(month)
        // Clamped to at least one so the cellHeight division below never divides by zero.
        val rows = CalendarDay.rows(month).coerceAtLeast(1)
        // The grid's height is fixed so the panel does not jump when the month changes; the week
        // rows share that height evenly.
        val cellHeight = (AvailabilityGridHeight - RowSpacing * (rows - 1)) / rows
        val grid = AvailabilityGridHeight
        // Read once per composition and handed to model.state, which uses it to judge past and
        // future days.
        val today = CalendarDay.todayKey()

        // Blanks are null so that chunked(7) cuts the list into weeks that line up with the header
        // columns; only the last chunk can be shorter than seven.
        val cells = buildList<String?> {
            repeat(leading) { add(null) }
            addAll(days)
        }
        Column(Modifier.fillMaxWidth().height(grid), verticalArrangement = Arrangement.spacedBy(RowSpacing)) {
            for (week in cells.chunked(7)) {
                Row(Modifier.fillMaxWidth().height(cellHeight)) {
                    // col is the weekday column, 0 to 6, which Band uses to round or trim the
                    // range band at the row edges.
                    for ((col, key) in week.withIndex()) {
                        // One equal column per weekday so the cells align with the header labels.
                        Box(Modifier.weight(1f).fillMaxHeight()) {
                            if (key != null) {
                                val state = model.state(key, today)
                                DayCell(key, state, style, col, lang, unavailableLabel) { model.tap(key) }
                            }
                        }
                    }
                    // Pad a short last week so its cells keep the full-week width instead of
                    // stretching across the row.
                    repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun DayCell(key: String, state: AvailabilityModel.DayState, style: CalendarStyle, col: Int, lang: String, unavailableLabel: String?, onTap: () -> Unit) {
    // Tour cells are taller so the highlight also covers the availability dot under the number.
    val height = if (style == CalendarStyle.Tour) 40.dp else 36.dp
    val shape = RoundedCornerShape(11.dp)
    val parsed = CalendarDay.parse(key)
    // Falls back to the raw key when it cannot be parsed, so the cell is never announced without a
    // label.
    val spoken = parsed?.let { DateLabels.fullWeekdayDayMonth(it, lang) } ?: key
    // Checked in priority order: selected, then selectable, then the caller's label, then the
    // default. The caller's label therefore only replaces the default for days that can't be
    // picked.
    val state2 = when {
        state.isSelected -> stringResource(R.string.product_selected)
        state.isSelectable -> stringResource(R.string.product_available)
        unavailableLabel != null -> unavailableLabel
        else -> stringResource(R.string.product_unavailable)
    }
    // The tag is "day." plus the key. Taps are ignored for days that can't be picked. The
    // semantics replace the children's text, so a screen reader hears one date and one state per
    // cell instead of the bare number.
    val cellModifier = Modifier.fillMaxWidth().fillMaxHeight().testTag("day.$key")
        .clickable(enabled = state.isSelectable, onClick = onTap)
        .clearAndSetSemantics {
            contentDescription = spoken
            stateDescription = state2
            selected = state.isSelected
            role = Role.Button
            if (!state.isSelectable) disabled()
        }
    Box(cellModifier, contentAlignment = Alignment.Center) {
        // Drawn first so the band sits beneath the selection highlight and the day number.
        Band(state, col, height)
        if (state.isSelected) {
            Box(
                Modifier.width(40.dp).height(height)
                    .shadow(6.dp, shape, ambientColor = BkColor.glow, spotColor = BkColor.glow)
                    .background(Brush.verticalGradient(BkColor.primaryGradient), shape),
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            val numberColor = when {
                state.isSelected -> Color.White
                // Unknown, past and unselectable days share the faint colour; only a selected day
                // overrides it.
                !state.isKnown || state.isPast || !state.isSelectable -> BkColor.faint
                else -> BkColor.ink
            }
            // Known future days that cannot be picked are struck through.
            val struck = state.isKnown && !state.isPast && !state.isSelectable && !state.isSelected
            Text(
                key.takeLast(2).toIntOrNull()?.toString() ?: key,
                softWrap = false,
                maxLines = 1,
                style = TextStyle(
                    color = numberColor,
                    fontSize = 17.sp,
                    fontWeight = if (state.isSelected) FontWeight.Bold else FontWeight.Medium,
                    fontFeatureSettings = "tnum",
                    textDecoration = if (struck) TextDecoration.LineThrough else null,
                ),
            )
            // The dot box is always laid out in Tour style and is transparent when hidden, so
            // numbers keep the same position in every cell.
            if (style == CalendarStyle.Tour) {
                val dot = when {
                    !state.isKnown || state.isPast -> Color.Transparent
                    state.isSelected -> Color.White
                    state.isAvailable -> BkColor.ok
                    else -> Color.Transparent
                }
                Box(Modifier.size(5.dp).background(dot, CircleShape))
            }
        }
    }
}

@Composable
private fun Band(state: AvailabilityModel.DayState, col: Int, height: Dp) {
    // A corner radius of half the height gives a fully rounded end.
    val half = height / 2
    when {
        // The band is rounded only where it meets the start or end of a week row, so a range that
        // wraps across weeks looks closed at each edge.
        state.isInRange -> Box(
            Modifier.fillMaxWidth().height(height).background(
                BkColor.glow,
                RoundedCornerShape(
                    topStart = if (col == 0) half else 0.dp,
                    bottomStart = if (col == 0) half else 0.dp,
                    topEnd = if (col == 6) half else 0.dp,
                    bottomEnd = if (col == 6) half else 0.dp,
                ),
            ),
        )
        // Check-in fills only its right half, joining the band toward the next day. In the last
        // column there is nothing to its right on that row, so it is skipped.
        state.isCheckIn && state.hasRange && col < 6 -> Row(Modifier.fillMaxWidth().height(height)) {
            Spacer(Modifier.weight(1f))
            Box(Modifier.weight(1f).fillMaxHeight().background(BkColor.glow))
        }
        // Check-out mirrors check-in: it fills the left half toward the previous day and is
        // skipped in the first column.
        state.isCheckOut && state.hasRange && col > 0 -> Row(Modifier.fillMaxWidth().height(height)) {
            Box(Modifier.weight(1f).fillMaxHeight().background(BkColor.glow))
            Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
fun AvailabilityMonthBar(model: AvailabilityModel, modifier: Modifier = Modifier) {
    val lang = LocalAppLanguage.current
    // Falls back to the raw month key when it cannot be split into parts.
    val title = CalendarDay.monthParts(model.month)?.let { DateLabels.monthYear(it, lang) } ?: model.month
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Previous is enabled only while the shown month compares greater than the current month's
        // key, so the user can't page back before the present month. Next is always enabled.
        MonthButton(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, stringResource(R.string.product_previous_month), "month.previous", model.month > CalendarDay.monthKey(Instant.now())) { model.previousMonth() }
        Text(
            title,
            modifier = Modifier.weight(1f).testTag("month.title").semantics { heading() },
            textAlign = TextAlign.Center,
            style = TextStyle(color = BkColor.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold),
        )
        MonthButton(Icons.AutoMirrored.Outlined.KeyboardArrowRight, stringResource(R.string.product_next_month), "month.next", true) { model.nextMonth() }
    }
}

@Composable
private fun MonthButton(icon: ImageVector, label: String, tag: String, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(BkRadius.buttonSmall)
    // The outer box gives the minimum touch size and carries the click and the spoken label; the
    // inner 40dp box is only the visible button.
    Box(
        Modifier.size(BkCustomer.Size.minTouch).testTag(tag).clickable(enabled = enabled, role = Role.Button, onClick = onClick).semantics { this.contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier.size(40.dp).background(BkColor.card, shape).border(1.dp, BkColor.line2, shape),
            contentAlignment = Alignment.Center,
        ) {
            // No icon description because the outer box already provides the label. The faint tint
            // marks the disabled state.
            Icon(icon, null, modifier = Modifier.size(24.dp), tint = if (enabled) BkColor.ink else BkColor.faint)
        }
    }
}
