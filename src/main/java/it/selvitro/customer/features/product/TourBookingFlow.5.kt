/*
 * Draws one day tile in a tour-request date strip. The tile compares its date with the model's
 * chosen date to pick its colours, and it dims any day whose state is not FREE. A tap on a free
 * day goes back to the model through pick, which changes model.date, so the tile then draws itself
 * as selected.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.form.FormColors
import java.util.Locale

/** One selectable day tile: weekday, day number, selection highlight. */
@Composable
private fun DayChip(
    model: TourRequestModel,
    day: TourStripDay,
    strings: Strings,
    modifier: Modifier,
) {
    // Only the tile whose date equals model.date gets the navy fill, the navy border and the white
    // text.
    val selected = day.date == model.date
    // A tile in any state other than FREE cannot be clicked and is drawn at 40% opacity, but it
    // still shows its labels.
    val isFree = day.state == TourDayState.FREE
    val shape = RoundedCornerShape(12.dp)
    val description = TourDateLabels.full(day.date, strings.language)

    // Clip comes before background so the fill follows the rounded shape, and padding comes last
    // so it sits inside the border and the click area.
    Column(
        modifier = modifier
            .heightIn(min = 68.dp)
            .clip(shape)
            .background(if (selected) FormColors.navy else Color.White, shape)
            .border(1.dp, if (selected) FormColors.navy else FormColors.line, shape)
            .alpha(if (isFree) 1f else 0.4f)
            .clickable(enabled = isFree, role = Role.Button) { model.pick(day.date) }
            .semantics(mergeDescendants = true) {
                contentDescription = description
                // The this qualifier sets the semantics property and not the local val of the same
                // name.
                this.selected = selected
            }
            .testTag("tourRequest.day.${day.date}")
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Locale.ROOT keeps uppercasing free of the device locale's casing rules.
        Text(
            text = TourDateLabels.weekday(day.date, strings.language).uppercase(Locale.ROOT),
            style = TextStyle(
                color = if (selected) Color.White.copy(alpha = 0.85f) else FormColors.grey,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
        // The number switches from navy to white so it stays readable on the selected navy fill.
        Text(
            text = TourDateLabels.dayNumber(day.date),
            style = TextStyle(
                color = if (selected) Color.White else FormColors.navy,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}
