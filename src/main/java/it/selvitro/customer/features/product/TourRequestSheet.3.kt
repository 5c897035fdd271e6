/*
 * Supplies pieces of the tour request sheet from one shared TourRequestModel: which months to
 * list, the chosen slot time, and a month calendar grid inside a sheet card.
 */
package it.selvitro.customer.features.product

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import it.selvitro.customer.api.ExperienceSlot
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.CalendarDay

// Hands over the current month and the shown calendar month, without duplicates.
private fun experienceTimesShowMonths(onMonths: (List<String>) -> Unit, model: TourRequestModel) {
    // Today's month always comes first, so when it equals the shown month the callback gets a
    // single entry.
    onMonths(listOf(CalendarDay.month(model.today), model.calendarMonth).distinct())
}

private fun experienceTimesSetChosenTime(model: TourRequestModel, slot: ExperienceSlot) {
    // Only the slot's time is kept on the model.
    model.chosenTime = slot.time
}

// Calendar of the shown month; the cells before the first day are padded with nulls.
@Composable
fun MonthGrid(model: TourRequestModel, strings: Strings) {
    val month = model.calendarMonth
    val lead = CalendarDay.leadingBlanks(month)
    val days = CalendarDay.days(month)
    // With 3 leading blanks and 30 days, this gives 33 cells, so day 1 lands in the fourth cell.
    val cells: List<String?> = List(lead) { null } + days
    SheetCard(Modifier.testTag("tourRequest.calendar")) {
        monthGridLambda1(cells, month, model, strings)
    }
}
