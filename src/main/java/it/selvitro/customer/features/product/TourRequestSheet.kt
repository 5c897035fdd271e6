/*
 * Builds the short header lines for a tour request and a rounded, selectable pill container.
 * headerBits takes one of two paths: with a vehicle it adds the per-car price, the vehicle text
 * and a duration, then stops; otherwise it adds a starting price, a duration and the departure
 * place. Both paths pick the duration the same way: parsed hours first, then the raw trimmed text,
 * then the detail label.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.Money
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import it.selvitro.customer.api.ExperienceMode
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.api.ExperienceSlot
import it.selvitro.customer.format.CalendarDay
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextAlign
import it.selvitro.customer.format.DateLabels
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.draw.clip
import androidx.compose.material.icons.outlined.Check
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import it.selvitro.customer.api.TourNcc
import it.selvitro.customer.features.booking.RequestCopy
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

/**
 * Short header lines describing the tour request. NCC tour quotes show the
 * operator's price per car and vehicle.
 */
internal fun headerBits(model: TourRequestModel, strings: Strings): List<String> = buildList {
    val vehicle = model.vehicle
    if (vehicle != null) {
        add("${Money.eur(vehicle.price, strings.language)} ${strings.get(R.string.tours_ncc_per_car)}")
        add(TourNccPresentation.vehicle(vehicle, strings))
        // If hours returns null but the trimmed text is non-empty, the raw text is shown as is; if
        // all three sources are empty, no duration line is added.
        val hours = TourRequestRules.hours(model.ncc?.op?.durationHours?.trim().orEmpty())
        when {
            hours != null -> add(strings.get(R.string.tours_short_header_hours, hours))
            model.ncc?.op?.durationHours?.trim().orEmpty().isNotEmpty() ->
                add(model.ncc?.op?.durationHours?.trim().orEmpty())
            !model.detail.durationLabel.isNullOrEmpty() ->
                add(model.detail.durationLabel!!)
        }
        // Ends early, so vehicle quotes never get a tier price or a place line.
        return@buildList
    }

    // Two or more tiers give a range label from TourTiers. One tier or none falls back to
    // unitPrice, and a unitPrice of zero or less adds no price line.
    if (model.tiers.size > 1) {
        add(strings.get(R.string.tours_offers_from) + " " + TourTiers.label(model.tiers, strings) { Money.eur(it, strings.language) })
    } else if (model.unitPrice > 0) {
        val unit = when {
            // perPerson is checked before operatorCard, so a per-person model with a card still
            // reads per person.
            model.perPerson -> strings.get(R.string.tours_offers_per_person)
            model.operatorCard != null -> strings.get(R.string.tours_offers_per_group)
            else -> strings.get(R.string.tours_per_group)
        }
        add(strings.get(R.string.tours_offers_from) + " " + Money.eur(model.unitPrice, strings.language) + " " + unit)
    }
    val hours = TourRequestRules.hours(model.operatorCard?.durationHours?.trim().orEmpty())
    when {
        hours != null -> add(strings.get(R.string.tours_short_header_hours, hours))
        model.operatorCard?.durationHours?.trim().orEmpty().isNotEmpty() ->
            add(model.operatorCard?.durationHours?.trim().orEmpty())
        !model.detail.durationLabel.isNullOrEmpty() ->
            add(model.detail.durationLabel!!)
    }
    // Added only when the place name is non-null and non-empty.
    model.detail.placeName
        ?.takeIf { it.isNotEmpty() }
        ?.let { add(strings.get(R.string.tours_short_header_from, it)) }
}

@Composable
private fun Pill(selected: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // One shape is shared by the background and the border so their corners match.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = modifier
            .width(62.dp)
            .heightIn(min = 70.dp)
            .background(if (selected) BkColor.ink else BkColor.card, shape)
            .border(1.dp, if (selected) BkColor.ink else BkColor.line2, shape)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
    ) { content() }
}

/*
 * Renders the time-choice part of a tour request for an experience, reading everything from a
 * TourRequestModel and writing back only through experienceTimesSetChosenTime or the reload callback. A failed load
 * shows an error with a tappable retry that hands the current and shown months to reload. Then,
 * for the selected day, it shows either a request-only notice or a scrolling row of slot pills.
 * Whether a pill can be tapped comes from each slot's canSell check against the experience mode
 * and the model's seat count, so a change in seats re-evaluates every pill.
 */
// Experience time picker: the error and retry text, the request-only notice, and the
// row of time slots for the selected day.
@Composable
internal fun ExperienceTimes(
    model: TourRequestModel,
    strings: Strings,
    reload: (times: List<String>) -> Unit
) {
    // Nothing renders without an experience or its mode, because mode is needed later for each
    // slot's canSell check and for the shared-seat label.
    val experience = model.experience ?: return
    val mode = experience.mode ?: return

    // The error block does not return, so a day's slots can still appear beneath it when a day is
    // selected.
    if (model.experienceLoadFailed) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.tours_exp_days_error),
                style = TextStyle(color = BkCustomer.Colors.dangerInk, fontSize = 14.sp)
            )
            // Retry hands reload the current month and the shown calendar month.
            Text(
                text = stringResource(R.string.tours_exp_retry),
                style = TextStyle(
                    color = BkColor.azure2,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                ),
                modifier = Modifier
                    .clickable { experienceTimesShowMonths(reload, model) }
                    .testTag("tourRequest.experience.retry")
            )
        }
    }

    // Without a selected day, only the error block, if any, is shown.
    val selectedDay = model.selectedDay ?: return

    // An unconfigured day skips the slot row entirely and shows only the request-only notice.
    if (!selectedDay.configured) {
        Text(
            text = stringResource(R.string.tours_exp_request_only),
            modifier = Modifier.testTag("tourRequest.experience.requestOnly"),
            style = TextStyle(color = BkColor.muted, fontSize = 14.sp)
        )
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
            horizontalAlignment = Alignment.Start
        ) {
            Label(stringResource(R.string.tours_exp_time))
            Row(
                // Overflow scrolls instead of wrapping onto a second line.
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                selectedDay.slots.forEach { slot ->
                    val time = slot.time
                    // Selection is matched by comparing the slot's time string with model.time,
                    // not by slot identity.
                    val selected = time == model.time
                    // An unsellable slot still gets a pill, but its click is disabled and it is
                    // drawn at 45% opacity.
                    val canSell = slot.canSell(mode, model.seats)
                    Pill(
                        selected = selected,
                        modifier = Modifier
                            .clickable(enabled = canSell) { experienceTimesSetChosenTime(model, slot) }
                            .alpha(if (canSell) 1f else 0.45f)
                            .testTag("tourRequest.time.$time")
                    ) {
                        // A slot with a null time shows an empty label, and its test tag ends in
                        // "null".
                        Text(
                            text = time ?: "",
                            style = TextStyle(
                                color = if (selected) Color.White else BkColor.ink,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        // Shared slots show the seats left, or "full" when the slot can't be sold.
                        if (mode == ExperienceMode.SHARED) {
                            Text(
                                text = if (canSell) {
                                    // The seats-left count appears only for sellable shared slots.
                                    // Otherwise the short "full" string replaces it, whatever
                                    // sharedLeft holds.
                                    strings.get(R.string.tours_exp_seats_left, slot.sharedLeft)
                                } else {
                                    strings.get(R.string.tours_short_full)
                                },
                                style = TextStyle(
                                    color = if (selected) Color.White.copy(alpha = 0.85f)
                                    else BkColor.muted,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Supplies pieces of the tour request sheet from one shared TourRequestModel: which months to
 * list, the chosen slot time, and a month calendar grid inside a sheet card.
 */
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
        monthGridContent(cells, month, model, strings)
    }
}

/*
 * Draws a month calendar from a flat list of day cells, where null marks a blank cell, and labels
 * the displayed month in the user's language. The month shown is not kept here: the arrows only
 * call model.moveCalendar with -1 or +1, and each non-null day is drawn by GridDay with the same
 * model.
 */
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

/*
 * Draws the day cells of a tour-date calendar grid and the icon arrows beside it. GridDay asks the
 * model for a date's TourDayState, picks text and background colours from that state and from
 * whether the date equals model.date, and calls model.pick only for tappable days. Its own
 * semantics replace the child text's, so assistive tools announce the full date label instead of
 * the bare day number. Arrow is a minimum-touch-size icon button whose label comes from its
 * semantics.
 */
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

/*
 * Renders a label and then a row of equal-width cards, one for each vehicle offered by the
 * operator chosen in the model. Each card shows its presentation text and its price. The model is
 * the only state the block uses: it reads ncc, op and vehicle to build and mark the cards, and it
 * writes back only through pickVehicle when a card is tapped.
 */
// Selectable vehicle cards of the chosen NCC operator, each with its price per car.
@Composable
fun VehicleBlock(
    model: TourRequestModel,
    strings: Strings,
) = Column(
    verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
    horizontalAlignment = Alignment.Start,
) {
    Label(stringResource(R.string.tours_ncc_vehicle_label))
    // IntrinsicSize.Max on the row, together with fillMaxHeight on each card, gives every card the
    // height of the tallest one, so a vehicle name that wraps to two lines stretches its
    // neighbours too.
    Row(
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.height(IntrinsicSize.Max),
    ) {
        // When no operator is chosen, because ncc or op is null, the list is empty and only the
        // label and an empty row are shown. Cards follow the order of sortedVehicles.
        val vehicles = model.ncc?.op?.sortedVehicles ?: emptyList()
        vehicles.forEach { v ->
            val selected = v.offerId == model.vehicle?.offerId
            // weight(1f) splits the width evenly, so three vehicles get a third each. Clip comes
            // before clickable to keep the ripple inside the rounded corners. Padding comes last,
            // so the whole padded card is tappable. Each test tag carries v.vehicle.
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(2.dp),
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(BkCustomer.Radius.card))
                        .background(BkColor.card, RoundedCornerShape(BkCustomer.Radius.card))
                        .border(
                            width = if (selected) 2.dp else 1.dp,
                            color = if (selected) BkColor.ink else BkColor.line,
                            shape = RoundedCornerShape(BkCustomer.Radius.card),
                        ).clickable(role = Role.Button) { model.pickVehicle(v) }
                        .semantics(mergeDescendants = true) {
                            // With mergeDescendants, a screen reader announces the name, price and
                            // per-car text as one button, together with its selected state.
                            this.selected = selected
                            this.role = Role.Button
                        }.testTag("tourRequest.vehicle.${v.vehicle}")
                        .padding(horizontal = BkCustomer.Spacing.m, vertical = 12.dp),
            ) {
                Text(
                    text = TourNccPresentation.vehicle(v, strings),
                    style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // The "tnum" feature gives tabular digits, so prices line up from card to
                    // card.
                    Text(
                        text = Money.eur(v.price, strings.language),
                        style =
                            TextStyle(
                                color = BkColor.ink,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                fontFeatureSettings = "tnum",
                            ),
                    )
                    // Bottom alignment in the row sets this smaller suffix on the same baseline
                    // area as the larger price.
                    Text(
                        text = stringResource(R.string.tours_ncc_per_car),
                        style = TextStyle(color = BkColor.muted, fontSize = 12.sp),
                    )
                }
            }
        }
    }
}

/*
 * Renders the optional-extras part of a tour request as a list of checkbox-style rows, one for
 * each entry of model.extras, followed by a fixed note. The rows hold no state of their own: each
 * one works out whether it is selected from whether the extra's key is in model.extraIds, and
 * passes clicks to extrasBlockLambda with the model and the extra. The price on each row is extra.total
 * for the model's seat count, formatted by Money.eur in the language from strings.
 */
/**
 * Every difference in how a selected and an unselected row look comes from the single `on` flag
 * worked out for each extra.
 */
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
internal fun ExtrasBlock(model: TourRequestModel, strings: Strings) {
    Column(verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s)) {
        Label(stringResource(R.string.tours_extras_label))
        // Rows follow the order of model.extras; an empty list leaves only the label and the note
        // at the bottom.
        model.extras.forEach { extra ->
            val on = extra.key in model.extraIds
            // Clip, background and border all use this one shape, so the ripple added by clickable
            // and the outline stay inside the same rounded corners.
            val shape = RoundedCornerShape(BkCustomer.Radius.card)
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(BkColor.card, shape)
                        .border(if (on) 2.dp else 1.dp, if (on) BkColor.ink else BkColor.line, shape)
                        .clickable(role = Role.Checkbox) { extrasBlockLambda(model, extra) }
                        .semantics(mergeDescendants = true) {
                            // The merged semantics describe the whole row, with its name,
                            // description and price, as one checkbox carrying its selected state,
                            // so accessibility services announce it as a single control.
                            this.selected = on
                            this.role = Role.Checkbox
                        }.testTag("tourRequest.extra.${extra.id}")
                        .padding(horizontal = BkCustomer.Spacing.m, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This Box draws the checkbox itself: ink-filled with a white check when selected,
                // card-coloured with a faint outline when not. Because the row aligns its children
                // to the top, the 2dp top padding moves the box down next to the first line of the
                // name.
                Box(
                    modifier =
                        Modifier
                            .padding(top = 2.dp)
                            .size(20.dp)
                            .background(
                                if (on) BkColor.ink else BkColor.card,
                                RoundedCornerShape(5.dp),
                            ).border(
                                1.5.dp,
                                if (on) BkColor.ink else BkColor.faint,
                                RoundedCornerShape(5.dp),
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has no content description because the row's semantics already
                    // report whether it is selected.
                    if (on) {
                        Icon(
                            Icons.Outlined.Check,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(14.dp),
                        )
                    }
                }
                // weight(1f) gives the name and description all the width that is left, which
                // pushes the price column to the trailing edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        extra.name,
                        style =
                            TextStyle(
                                color = BkColor.ink,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            ),
                    )
                    val description = extra.description
                    // Null, empty and whitespace-only descriptions are skipped, so they never
                    // leave an empty text line.
                    if (!description.isNullOrBlank()) {
                        Text(
                            description,
                            style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
                        )
                    }
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // The amount is extra.total(model.seats), so it changes with the seat count in
                    // the model; the "tnum" feature uses tabular digits so prices line up from row
                    // to row.
                    Text(
                        Money.eur(extra.total(model.seats), strings.language),
                        style =
                            TextStyle(
                                color = BkColor.ink,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                fontFeatureSettings = "tnum",
                            ),
                    )
                    // extra.perPerson picks the unit label; the per-person case uses the
                    // tours_offers_per_person string.
                    Text(
                        stringResource(
                            if (extra.perPerson) {
                                R.string.tours_offers_per_person
                            } else {
                                R.string.tours_extras_per_booking
                            },
                        ),
                        style = TextStyle(color = BkColor.muted, fontSize = 11.sp),
                    )
                }
            }
        }
        // The note is shown once below all the rows, even when there are no extras.
        Text(
            stringResource(R.string.tours_extras_note),
            style = TextStyle(color = BkColor.muted, fontSize = 12.sp),
        )
    }
}

/*
 * Builds the text and one input widget for a tour request sheet: a bordered single-line text
 * field, a seat-and-date summary line, the request button's title and the note shown under that
 * button. The button title and the note both branch on the model's phase, on its footer action and
 * on whether an experience or ncc value is set. They look up localized resources through Strings
 * and format euro amounts with Money. None of these functions keeps state; each reads the model's
 * current values on every call.
 */
/**
 * Passes only the extra's key to the model's toggleExtra; no other field of the Extra is read.
 */
private fun extrasBlockLambda(model: TourRequestModel, extra: TourNcc.Extra) {
    model.toggleExtra(extra.key)
}

/**
 * Math.rint equals the value only for whole numbers, so 15.0 prints as "15" while 12.5 keeps its
 * decimal and prints "12.5".
 */
fun percent(value: Double): String =
    if (value == Math.rint(value)) "${value.toInt()}" else "$value"

/** A labelled, plainly-bordered text field. */
@Composable
fun RequestTextField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    tag: String,
    keyboard: KeyboardOptions,
) {
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Label(label)
        // The semantics modifier reuses the visible label as the content description, so
        // accessibility services announce the field by that same label.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = TextStyle(color = BkColor.ink, fontSize = 16.sp),
            cursorBrush = SolidColor(BkColor.azure),
            keyboardOptions = keyboard,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .background(BkColor.card, shape)
                .border(1.dp, BkColor.line2, shape)
                .padding(horizontal = BkCustomer.Spacing.m)
                .semantics { contentDescription = label }
                .testTag(tag),
            decorationBox = { inner ->
                Box(Modifier.padding(vertical = 14.dp), contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn only while the value is empty, and inner() comes
                    // after it, so the typed text and cursor sit on top inside the same
                    // start-centered Box.
                    if (value.isEmpty()) {
                        Text(placeholder, style = TextStyle(color = BkColor.faint, fontSize = 16.sp))
                    }
                    inner()
                }
            },
        )
    }
}

/** Seat count and date, joined by a middle dot. */
fun summaryLine(
    seats: Int,
    date: String,
    strings: Strings,
    ncc: Boolean = false,
): String {
    // The ncc flag picks the ncc singular and plural resources; otherwise the short-tour pair is
    // used, and strings.count receives the seat count along with both keys.
    val seatLabel = when {
        ncc -> strings.count(seats, R.string.tours_ncc_summary_one, R.string.tours_ncc_summary)
        else -> strings.count(seats, R.string.tours_short_summary_one, R.string.tours_short_summary)
    }
    // The seat label and the date, formatted in the strings' language, are joined by a middle dot
    // with a space on each side.
    return "$seatLabel \u00B7 ${TourDateLabels.summary(date, strings.language)}"
}

/**
 * The request button's wording. A paying footer shows the amount due now;
 * otherwise the plain request wording is used.
 */
fun buttonTitle(model: TourRequestModel, strings: Strings): String = when (model.phase) {
    // While sending, a Pay footer gets the short-tour sending text and any other footer gets the
    // generic booking sending text.
    TourRequestModel.Phase.Sending -> strings.get(
        if (model.footer is TourRequestModel.Action.Pay) {
            R.string.tours_short_sending
        } else {
            R.string.booking_request_sending
        },
    )
    // The Paying phase ignores both the footer and the experience.
    TourRequestModel.Phase.Paying -> strings.get(R.string.tours_short_pay_opening)
    else -> if (model.experience != null) {
        // For an experience, a Pay footer puts its amount due now into the book wording; any other
        // footer falls back to the plain request wording.
        val pay = model.footer as? TourRequestModel.Action.Pay
        pay?.let { strings.get(R.string.tours_exp_book, Money.eur(it.now, strings.language)) }
            ?: strings.get(R.string.tours_exp_request)
    } else {
        when (val pay = model.footer) {
            is TourRequestModel.Action.Pay ->
                strings.get(R.string.tours_short_pay_cta, Money.eur(pay.now, strings.language))
            else -> strings.get(R.string.booking_request_cta)
        }
    }
}

/** The note shown under the request button, depending on the footer action. */
fun footerNote(
    model: TourRequestModel,
    strings: Strings,
): String =
    when {
        // The experience check runs first, so an experience with ncc set still gets an experience
        // note, with the operator label as the format argument.
        model.experience != null -> strings.get(
            when (model.footer as? TourRequestModel.Action.Pay) {
                null -> R.string.tours_exp_request_note
                else -> R.string.tours_exp_pay_note
            },
            model.operatorLabel,
        )
        // A Pay footer picks the ncc or short-tour note (the deposit online, the rest on the day);
        // any other footer uses RequestCopy with realOperatorName instead of operatorLabel.
        model.footer is TourRequestModel.Action.Pay -> if (model.ncc != null) {
            strings.get(R.string.tours_ncc_pay_free_note, model.operatorLabel)
        } else {
            strings.get(R.string.tours_short_pay_free_note, model.operatorLabel)
        }
        else -> RequestCopy.note(strings, model.realOperatorName)
    }

/*
 * Builds the payment line and the completion panel of a tour request sheet. splitLine joins a
 * pay-now sentence and an optional pay-later sentence, and appendBolding bolds each formatted euro
 * amount inside its localized text. Done reads the model's phase to pick a headline, body and
 * reference, then stacks them centered under a round status icon.
 */
/**
 * The wording flags are checked in order: experience wins over ncc, which wins over the default
 * boarding wording. The pay-later part is added only when later is strictly positive. For example,
 * later = 0 or a negative value yields the pay-now sentence alone.
 */
fun splitLine(
    now: Double,
    later: Double,
    operatorName: String,
    strings: Strings,
    ncc: Boolean = false,
    experience: Boolean = false,
): AnnotatedString {
    // The same formatted string is used as the search key in appendBolding. The amount is bolded
    // only if the localized template embeds this exact text.
    val nowStr = Money.eur(now, strings.language)
    return buildAnnotatedString {
        // Bold the amount only.
        appendBolding(strings.get(R.string.tours_short_pay_now, nowStr), nowStr)
        if (later > 0) {
            val laterStr = Money.eur(later, strings.language)
            append(" · ")
            appendBolding(
                when {
                    experience -> strings.get(R.string.tours_exp_pay_operator, operatorName, laterStr)
                    ncc -> strings.get(R.string.tours_ncc_pay_driver, operatorName, laterStr)
                    else -> strings.get(R.string.tours_short_pay_board, operatorName, laterStr)
                },
                laterStr,
            )
        }
    }
}

/**
 * For example, text "Pay 10 € now" with amount "10 €" gives i = 4. "Pay " is appended plain, "10
 * €" in bold ink, and " now" plain.
 */
private fun AnnotatedString.Builder.appendBolding(text: String, amount: String) {
    // Bolds the first occurrence of the amount; without one the text is appended plain.
    val i = text.indexOf(amount)
    if (i < 0) {
        append(text)
        return
    }
    append(text.substring(0, i))
    withStyle(SpanStyle(color = BkColor.ink, fontWeight = FontWeight.Bold)) {
        append(amount)
    }
    append(text.substring(i + amount.length))
}

@Composable
fun Done(model: TourRequestModel, strings: Strings) {
    // Booked picks the ncc note whenever model.ncc is non-null. Sent names hostName, or
    // realOperatorName when hostName is null. Any other phase yields no headline, an empty body
    // and an empty reference, so only the icon and a blank body line show.
    val (headline, body, reference) = when (val p = model.phase) {
        is TourRequestModel.Phase.Booked -> Triple(
            strings.get(R.string.tours_short_booked),
            strings.get(
                if (model.ncc != null) R.string.tours_ncc_pay_free_note
                else R.string.tours_short_pay_free_note,
                model.operatorLabel,
            ),
            p.ref,
        )
        is TourRequestModel.Phase.PaymentPending -> Triple(
            null,
            strings.get(R.string.tours_short_payment_pending),
            p.ref,
        )
        is TourRequestModel.Phase.Sent -> Triple(
            strings.get(R.string.booking_request_sent_title),
            RequestCopy.sentBody(strings, p.hostName ?: model.realOperatorName, p.respondBy),
            p.ref,
        )
        else -> Triple(null, "", "")
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = BkCustomer.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(48.dp)
                .background(BkColor.ok.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Only PaymentPending shows the schedule icon. Every other phase, including the
            // fallback case, shows the check.
            Icon(
                if (model.phase is TourRequestModel.Phase.PaymentPending) Icons.Outlined.Schedule
                else Icons.Outlined.Check,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = BkColor.ok,
            )
        }
        // The headline is null for PaymentPending and the fallback phase. The body below is then
        // drawn in ink instead of muted, so it becomes the main text.
        if (headline != null) {
            Text(
                headline,
                Modifier
                    .semantics { heading() }
                    .testTag("tourRequest.booked"),
                textAlign = TextAlign.Center,
                style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold),
            )
        }
        Text(
            body,
            Modifier.testTag("tourRequest.sent"),
            textAlign = TextAlign.Center,
            style = TextStyle(
                color = if (headline == null) BkColor.ink else BkColor.muted,
                fontSize = 16.sp,
            ),
        )
        // The reference line is skipped for the fallback phase and for any phase whose ref is an
        // empty string.
        if (reference.isNotEmpty()) {
            Text(
                strings.get(R.string.tours_short_ref, reference),
                Modifier.testTag("tourRequest.ref"),
                style = TextStyle(color = BkColor.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/*
 * Provides two private styling pieces for a tour request sheet: a muted section label and a
 * bordered card container. Both draw colors from BkColor, and the card also takes its radius and
 * horizontal spacing from BkCustomer.
 */
/**
 * Small uppercase section label, exposed to accessibility services as a heading.
 */
@Suppress("DEPRECATION")
@Composable
private fun Label(text: String) {
    // The text is uppercased when drawn, so callers pass normal case: "Date" is shown as "DATE".
    Text(
        text = text.uppercase(),
        style = TextStyle(
            color = BkColor.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        ),
        modifier = Modifier.semantics { heading() },
    )
}

/**
 * Full-width rounded card with a thin border that wraps its content in a box.
 */
@Composable
private fun SheetCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // One shape object is reused by both background and border so the fill and the outline have
    // identical corners.
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    // The caller's modifier comes first, and padding is applied after background and border, so
    // the spacing sits inside the outline around the content.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .padding(horizontal = BkCustomer.Spacing.m, vertical = 12.dp),
        content = { content() },
    )
}
