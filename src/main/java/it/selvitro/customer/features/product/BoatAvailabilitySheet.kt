/*
 * Shows a modal bottom sheet where a boat booking is set up: a month calendar of availability, the
 * chosen option with a link to change it, a departure card whose form depends on the departure
 * kind, a guest stepper, the running total and a continue button. Every value shown is read from
 * the BoatBookingModel passed in, and the half-day pills and the stepper write their changes
 * straight back into it, so the sheet keeps no booking state of its own. Availability is loaded
 * through the app graph's API whenever the model's month changes. The close and change taps
 * animate the sheet away before their callbacks run, while the continue button calls onContinue at
 * once. The private RowOrColumn layout keeps each card's label and control side by side when they
 * fit and stacks them when they don't.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkRadius
import it.selvitro.customer.R
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.api.BoatInfo
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.BkStatusPill
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.design.PillTone
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.format.Money

import kotlinx.coroutines.launch

/**
 * Bottom sheet for picking a boat's date, option, departure and guests before continuing.
 */
@Composable
fun BoatAvailabilitySheet(
    model: BoatBookingModel,
    onDismiss: () -> Unit,
    /** Runs once the sheet has hidden, after the option's change link is tapped. */
    onChange: () -> Unit,
    /** Runs when the CTA is tapped. */
    onContinue: () -> Unit,
) {
    val graph = LocalAppGraph.current
    val strings = rememberStrings()
    val linkOpener = rememberLinkOpener()
    val scope = rememberCoroutineScope()
    // Skipping the partially expanded state makes the sheet open straight to full height, and a
    // hide goes directly to hidden. In hideThen below, invokeOnCompletion also fires if the hide
    // coroutine is cancelled, so the callback still runs when the animation is interrupted.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Hide the sheet first and run the callback once the hide has completed.
    val hideThen: (() -> Unit) -> Unit = { onClosed ->
        scope.launch { sheetState.hide() }.invokeOnCompletion { onClosed() }
    }

    val availability = model.availability

    // Keyed on the month, so a new month cancels the previous effect's coroutine and starts a load
    // for the new month. On first composition it loads whatever month the model already holds.
    LaunchedEffect(availability.month) {
        availability.load(graph.api)
    }

    // Swipes and scrim taps reach onDismiss through the sheet itself. Only the header's close
    // button goes through hideThen.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = BkColor.screen,
        scrimColor = BkColor.ink.copy(alpha = 0.45f),
    ) {
        // The outer column splits the sheet into a scrolling body above and a fixed CTA bar below.
        Column(Modifier.fillMaxWidth().testTag("sheet.boatAvailability")) {
            // weight(1f, fill = false) gives the body only the height left after the CTA box is
            // measured, and lets it stay shorter when its content is short. The continue button
            // therefore stays visible at the bottom however tall the cards grow.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = BkCustomer.Spacing.l,
                        top = 6.dp,
                        end = BkCustomer.Spacing.l,
                        bottom = BkCustomer.Spacing.m,
                    ),
                verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
            ) {
                // Close waits for the sheet's hide animation to finish before onDismiss runs.
                Header(title = model.detail.card.title, onClose = { hideThen(onDismiss) })

                SheetCard {
                    Column(verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s)) {
                        AvailabilityMonthBar(availability)
                        val error = availability.error
                        // An error replaces the calendar entirely. Its height comes from
                        // AvailabilityGridHeight plus a fixed amount rather than from its own
                        // content.
                        if (error != null) {
                            ErrorStateScreen(
                                error,
                                Modifier.height(AvailabilityGridHeight + 28.dp),
                            ) {
                                // Retry launches in the composition scope, not in the
                                // LaunchedEffect, so it is not tied to the month key. It simply
                                // requests the model's current month again.
                                scope.launch { availability.load(graph.api) }
                            }
                        } else {
                            Box(contentAlignment = Alignment.Center) {
                                AvailabilityCalendar(
                                    availability,
                                    CalendarStyle.Tour,
                                    unavailableLabel = stringResource(R.string.boats_sheet_unavailable),
                                )
                                // The spinner overlays the calendar only while loading with no
                                // days at all. A reload that already has days keeps showing them
                                // without a spinner.
                                if (availability.loading && availability.days.isEmpty()) {
                                    val loadingDescription = stringResource(R.string.common_loading)
                                    CircularProgressIndicator(
                                        modifier = Modifier.semantics { contentDescription = loadingDescription },
                                        color = BkColor.azure,
                                    )
                                }
                            }
                        }
                    }
                }

                // As with close, onChange runs only after the hide has completed.
                OptionCard(model = model, onChange = { hideThen(onChange) })

                // When the model has no departure, the departure card is left out entirely.
                model.departure?.let { departure ->
                    DepartureCard(model = model, departure = departure)
                }

                SheetCard {
                    Column(verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s)) {
                        val guestsDescription = stringResource(R.string.boats_sheet_guests)
                        RowOrColumn(spacing = BkCustomer.Spacing.m, lineSpacing = BkCustomer.Spacing.s) {
                            Label(guestsDescription)
                            // The stepper's range starts at one guest and ends at the model's
                            // guestLimit. Each new count is written straight into model.guests.
                            CountStepper(
                                model.guests,
                                1..model.guestLimit,
                                { model.guests = it },
                                guestsDescription,
                                "guests",
                            )
                        }
                        val maxGuests = model.maxGuests
                        // The WhatsApp link appears only when the model allows it and a maximum
                        // guest count exists, because that number fills the link text.
                        if (model.showsWhatsApp && maxGuests != null) {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = BkCustomer.Size.minTouch)
                                    .testTag("boatSheet.whatsapp")
                                    .clickable(role = Role.Button) {
                                        // The support URL is read through a null-safe chain and
                                        // passed on as is, so it can be null. The message text is
                                        // built by the model from the current strings.
                                        linkOpener.whatsapp(graph.appState.content?.support?.whatsappUrl, model.whatsAppText(strings))
                                    },
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                Text(
                                    text = stringResource(R.string.boats_sheet_more_guests, maxGuests),
                                    style = TextStyle(color = BkColor.azure2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                                )
                            }
                        }
                    }
                }

                SheetCard {
                    RowOrColumn(spacing = BkCustomer.Spacing.m, lineSpacing = BkCustomer.Spacing.s) {
                        // mergeDescendants makes a screen reader read the total and its note as
                        // one item.
                        Column(
                            Modifier.testTag("boatSheet.total").semantics(mergeDescendants = true) {},
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // Spaces in the formatted amount become no-break spaces, so the line
                            // does not wrap between the number and its currency symbol.
                            val totalDescription = stringResource(R.string.boats_sheet_total) + " " + Money.eurExact(
                                model.total,
                                strings.language,
                            ).replace(' ', '\u00a0')
                            Text(totalDescription, style = TextStyle(color = BkColor.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold))
                            Text(
                                stringResource(R.string.boats_sheet_total_note),
                                style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
                            )
                        }
                        // The pill's text comes from the model. Its tone, icon and size are fixed
                        // here.
                        BkStatusPill(
                            text = model.confirmPill(strings),
                            modifier = Modifier.testTag("boatSheet.confirmPill"),
                            tone = PillTone.Amber,
                            icon = Icons.Outlined.Schedule,
                            fontSize = 13.sp,
                        )
                    }
                }
            }

            // One flag drives both the button's look and whether it responds, so a button that
            // cannot continue also looks muted.
            val canContinue = model.canContinue
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(BkColor.screen)
                    .padding(horizontal = BkCustomer.Spacing.l, vertical = BkCustomer.Spacing.s),
                contentAlignment = Alignment.TopStart,
            ) {
                // When canContinue is false, the button takes a solid look built from the card2,
                // faint and line colours, and enabled = false keeps onContinue from firing.
                BkIconButton(
                    text = model.ctaTitle(strings),
                    look = if (canContinue) IconButtonLook.Primary else
                        IconButtonLook.Solid(BkColor.card2, BkColor.faint, border = BkColor.line),
                    onClick = onContinue,
                    modifier = Modifier.testTag("boatSheet.cta"),
                    height = 54.dp,
                    radius = BkRadius.buttonSmall,
                    false,
                    fontSize = 17.sp,
                    enabled = canContinue,
                    3,
                )
            }
        }
    }
}

// ── Header ────────────────────────────────────────────────────────────────────

@Composable
private fun Header(title: String, onClose: () -> Unit) {
    // The title takes all the width the close button leaves and wraps onto more lines, while the
    // close button stays top-aligned at the end edge at its fixed size.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = title,
            modifier =
                Modifier
                    .weight(1f)
                    .padding(top = 4.dp)
                    .semantics { heading() }
                    .testTag("boatSheet.title"),
            style = TextStyle(color = BkColor.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 33.sp),
        )

        // The outer box provides a minimum-size touch target and carries the close description.
        // The inner 40 dp circle is only the visible button.
        val closeDescription = stringResource(R.string.boats_sheet_close)
        Box(
            Modifier
                .size(BkCustomer.Size.minTouch)
                .testTag("boatSheet.close")
                .clickable(role = Role.Button, onClick = onClose)
                .semantics { contentDescription = closeDescription },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(40.dp)
                    .background(BkColor.card, CircleShape)
                    .border(1.dp, BkColor.line, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no description of its own, because the enclosing clickable box
                // already supplies one.
                Icon(Icons.Outlined.Close, contentDescription = null, modifier = Modifier.size(20.dp), tint = BkColor.ink)
            }
        }
    }
}

// ── Cards ─────────────────────────────────────────────────────────────────────

@Composable
private fun OptionCard(model: BoatBookingModel, onChange: () -> Unit) {
    val strings = rememberStrings()
    SheetCard {
        RowOrColumn(spacing = BkCustomer.Spacing.m, lineSpacing = BkCustomer.Spacing.s) {
            Label(stringResource(R.string.boats_sheet_option))
            Row(horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets the title and price shrink and wrap, so the Change
                // link keeps its width. Merged semantics reads the title and price as one item.
                Column(
                    Modifier.weight(1f, fill = false).testTag("boatSheet.option").semantics(mergeDescendants = true) {},
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(model.option.title, style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
                    Text(Money.eurExact(model.option.price, strings.language), style = TextStyle(color = BkColor.muted, fontSize = 15.sp))
                }
                // The Change link is at least touch-target height even though its text is small.
                Box(
                    Modifier
                        .heightIn(min = BkCustomer.Size.minTouch)
                        .testTag("boatSheet.change")
                        .clickable(role = Role.Button, onClick = onChange),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.boats_sheet_change),
                        style = TextStyle(color = BkColor.azure2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
    }
}

/**
 * Chooses one card body per departure kind. Half-day departures become two selectable pills.
 * Window and route departures become read-only text formatted by the model's static helpers.
 */
@Composable
private fun DepartureCard(model: BoatBookingModel, departure: BoatBookingModel.Departure) {
    val strings = rememberStrings()
    SheetCard {
        when (departure) {
            is BoatBookingModel.Departure.HalfDay ->
                Column(verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s)) {
                    Label(stringResource(R.string.boats_sheet_departure))
                    // equalWidth gives both pills the same width side by side, or the full width
                    // each when they have to stack.
                    RowOrColumn(spacing = BkCustomer.Spacing.s, lineSpacing = BkCustomer.Spacing.s, equalWidth = true) {
                        HalfDayPill(model, BoatBookingModel.HalfDay.AM, departure.am)
                        HalfDayPill(model, BoatBookingModel.HalfDay.PM, departure.pm)
                    }
                }
            is BoatBookingModel.Departure.Window ->
                ReadOnlyRow(BoatBookingModel.window(departure.window, strings))
            is BoatBookingModel.Departure.Route ->
                ReadOnlyRow(BoatBookingModel.routeLine(departure))
        }
    }
}

@Composable
private fun ReadOnlyRow(value: String) {
    // The row is at least touch-target height, and RowOrColumn centres the label and value
    // vertically within it, with the value placed at the end edge.
    RowOrColumn(
        modifier = Modifier.heightIn(min = BkCustomer.Size.minTouch),
        spacing = BkCustomer.Spacing.m,
        lineSpacing = BkCustomer.Spacing.xs,
    ) {
        Label(stringResource(R.string.boats_sheet_departure))
        Text(
            text = value,
            modifier = Modifier.testTag("boatSheet.departure"),
            style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

@Composable
private fun HalfDayPill(model: BoatBookingModel, day: BoatBookingModel.HalfDay, window: BoatInfo.Window) {
    val strings = rememberStrings()
    // Selection is derived from model.halfDay, and a tap writes this pill's day into that field.
    // Both pills compare against the same field, so recomposition restyles them together.
    val selected = model.halfDay == day
    val shape = RoundedCornerShape(BkCustomer.Radius.chip)

    Column(
        Modifier
            .heightIn(min = BkCustomer.Size.minTouch)
            .then(
                if (selected) {
                    // A selected pill gets the primary gradient fill. An unselected pill gets a
                    // card fill with a line border.
                    Modifier.background(Brush.verticalGradient(BkColor.primaryGradient), shape)
                } else {
                    Modifier.background(BkColor.card, shape).border(1.dp, BkColor.line2, shape)
                },
            )
            .testTag("boatSheet.halfDay." + day.wire)
            .clickable(role = Role.Button) { model.halfDay = day }
            // One cleared node carries the label, selection and role, so a screen reader
            // announces each pill as a single choice.
            .clearAndSetSemantics {
                role = Role.Button
                this.selected = selected
                contentDescription = BoatBookingModel.halfDayLabel(day, window, strings)
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The text colour follows the same selected flag as the background, giving white text on
        // the gradient.
        val textColor = if (selected) Color.White else BkColor.ink
        Text(
            text = stringResource(if (day == BoatBookingModel.HalfDay.AM) R.string.boats_sheet_morning_title else R.string.boats_sheet_afternoon_title),
            textAlign = TextAlign.Center,
            style = TextStyle(color = textColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        )
        // The second line uses the same window formatter that DepartureCard uses for read-only
        // windows.
        Text(
            text = BoatBookingModel.window(window, strings),
            textAlign = TextAlign.Center,
            style = TextStyle(color = textColor, fontSize = 14.sp),
        )
    }
}

// ── Shared chrome ─────────────────────────────────────────────────────────────

@Composable
private fun Label(text: String) = Text(
    text = text,
    modifier = Modifier.semantics { heading() },
    style = TextStyle(color = BkColor.muted, fontSize = 16.sp, fontWeight = FontWeight.Medium),
)

@Composable
private fun SheetCard(content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    // Background and border are applied before padding, so the padding sits inside the card
    // outline and the content is inset from the border.
    Box(
        Modifier
            .fillMaxWidth()
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .padding(horizontal = BkCustomer.Spacing.l, vertical = BkCustomer.Spacing.m),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/**
 * Lays its children out in a single row when they all fit, and stacks them in a column
 * when they do not.
 */
@Composable
private fun RowOrColumn(
    modifier: Modifier = Modifier,
    spacing: Dp,
    lineSpacing: Dp,
    equalWidth: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Intrinsic widths are read first to choose between row and column mode. Then each child is
    // measured exactly once in the chosen mode.
    Layout(content = content, modifier = modifier) { measurables, constraints ->
        val gap = spacing.roundToPx()
        val line = lineSpacing.roundToPx()

        // The max intrinsic width is the width each child would need without wrapping.
        // Int.MAX_VALUE is passed as the available height.
        val intrinsicWidths = measurables.map { it.maxIntrinsicWidth(Int.MAX_VALUE) }
        // With equalWidth, the check assumes every child is as wide as the widest, because the row
        // will give them equal slots. For example, pills of 120 and 90 px count as 240.
        val rowWidth = if (equalWidth) {
            (intrinsicWidths.maxOrNull() ?: 0) * measurables.size
        } else {
            intrinsicWidths.sum()
        }
        // The check adds one gap between each pair of children. For example, children of 100, 80
        // and 60 px with a 16 px gap need 240 + 32 = 272 px, which fits in 300. With no children,
        // the gap term is clamped to 0 and the check passes.
        val fitsOnOneLine = rowWidth + gap * (measurables.size - 1).coerceAtLeast(0) <= constraints.maxWidth

        if (fitsOnOneLine) {
            // With equal widths every child gets the same fixed slot; otherwise each child
            // keeps its own intrinsic width.
            val slotWidth =
                if (measurables.isEmpty()) {
                    // An empty child list returns 0 here, so the slot width is never computed by
                    // dividing by zero.
                    0
                } else {
                    (constraints.maxWidth - gap * (measurables.size - 1)) / measurables.size
                }
            // Equal slots split the width minus the gaps evenly: 300 px with an 8 px gap gives
            // each of two children (300 − 8) / 2 = 146. Integer division leaves any remainder
            // pixel unused at the end edge. Equal children are measured with minimum equal to
            // maximum so they fill their slot, while other children are capped at their intrinsic
            // width.
            val placeables =
                measurables.mapIndexed { index, measurable ->
                    val width = if (equalWidth) slotWidth else intrinsicWidths[index]
                    measurable.measure(
                        Constraints(
                            minWidth = if (equalWidth) width else 0,
                            maxWidth = width,
                        ),
                    )
                }
            // The row is as tall as its tallest child but never below the incoming minimum height,
            // such as the touch-target minimum from ReadOnlyRow. Every child is centred vertically
            // within it.
            val rowHeight = maxOf(placeables.maxOfOrNull { it.height } ?: 0, constraints.minHeight)
            // A lone unweighted child is as wide as its content; otherwise the row takes the whole width.
            val width = if (!equalWidth && placeables.size <= 1) placeables.sumOf { it.width } else constraints.maxWidth

            layout(width, rowHeight) {
                // Equal slots are placed from the start, each advancing by its width plus the gap,
                // so two 146 px slots land at 0 and 154.
                if (equalWidth) {
                    var left = 0
                    placeables.forEach { placeable ->
                        placeable.placeRelative(left, (rowHeight - placeable.height) / 2)
                        left += placeable.width + gap
                    }
                } else {
                    // The first child sits at the start; the rest are gathered at the end edge.
                    placeables.firstOrNull()?.let { first ->
                        first.placeRelative(0, (rowHeight - first.height) / 2)
                    }
                    // Trailing children are placed backwards from the end edge. With widths 100,
                    // 80 and 60, a 16 px gap and 300 px of room, the 60 child lands at 240 and the
                    // 80 child at 144. The first child stays at 0, and the free space falls
                    // between it and the rest. placeRelative mirrors these positions in
                    // right-to-left layouts.
                    var right = width
                    placeables.drop(1).asReversed().forEach { placeable ->
                        right -= placeable.width
                        placeable.placeRelative(right, (rowHeight - placeable.height) / 2)
                        right -= gap
                    }
                }
            }
        } else {
            // When stacked, each child may use the full width. Equal-width children are forced to
            // that width so stacked pills line up.
            val stacked = measurables.map {
                it.measure(
                    Constraints(
                        minWidth = if (equalWidth) constraints.maxWidth else 0,
                        maxWidth = constraints.maxWidth,
                    ),
                )
            }
            // The total is the children's heights plus one line gap between each pair. For
            // example, children 40 and 24 px high with 8 px spacing give 72 px. A single child or
            // no children adds no gap.
            val totalHeight = stacked.sumOf { it.height } + line * (stacked.size - 1).coerceAtLeast(0)

            // The stacked layout always takes the full width and at least the minimum height.
            // Children are top-aligned at the start edge, so any extra minimum height is left
            // empty below them.
            layout(constraints.maxWidth, maxOf(totalHeight, constraints.minHeight)) {
                var top = 0
                stacked.forEach { placeable ->
                    placeable.placeRelative(0, top)
                    top += placeable.height + line
                }
            }
        }
    }
}
