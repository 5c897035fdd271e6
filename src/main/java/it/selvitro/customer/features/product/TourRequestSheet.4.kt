/*
 * Draws a month calendar from a flat list of day cells, where null marks a blank cell, and labels
 * the displayed month in the user's language. The month shown is not kept here: the arrows only
 * call model.moveCalendar with -1 or +1, and each non-null day is drawn by GridDay with the same
 * model.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.format.CalendarDay
import it.selvitro.customer.format.DateLabels

// Month calendar: navigation row with the month title, weekday headers and the week rows of days.
@Composable
private fun monthGridContent(days: List<String?>, monthOfDisplay: String, model: TourRequestModel, strings: Strings) {
    Column(verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.S)) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The back arrow is enabled only when the displayed month key sorts after the month of
            // model.today as a plain string comparison. remember(model) keeps one lambda per model
            // across recompositions.
            Arrow(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, stringResource(R.string.tours_short_month_prev), monthOfDisplay > CalendarDay.month(model.today), remember(model) { { model.moveCalendar(-1) } })
            Text(
                // falls back to the raw month key when it cannot be parsed or labelled
                CalendarDay.monthParts(monthOfDisplay)?.let { DateLabels.monthYear(it, strings.language) } ?: monthOfDisplay,
                Modifier.weight(1f),
                style = TextStyle(BkColor.ink, 15.sp, FontWeight.SemiBold),
                textAlign = TextAlign.Center
            )
            // The forward arrow is always enabled, so paging ahead has no limit here.
            Arrow(Icons.AutoMirrored.Outlined.KeyboardArrowRight, stringResource(R.string.tours_short_month_next), true, remember(model) { { model.moveCalendar(1) } })
        }
        Row {
            // Each header takes weight 1f, like each day cell, so headers line up with the day
            // columns.
            DateLabels.weekdayHeaders(strings.language).forEach { h ->
                Text(h, Modifier.weight(1f).height(22.dp), style = TextStyle(BkColor.faint, 11.sp, FontWeight.SemiBold), textAlign = TextAlign.Center)
            }
        }
        // The grid is cut into rows of seven in list order. For example, 31 cells give four full
        // weeks and a final row of 3, which gets 4 spacers.
        days.chunked(7).forEach { week ->
            Row {
                // A null cell still takes its column width but draws nothing.
                week.forEach { d -> Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { if (d != null) GridDay(model, d, strings) } }
                // pad a short final week with empty cells so the columns stay aligned
                repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
