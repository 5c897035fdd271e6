/*
 * Shows a modal bottom sheet where a customer picks stay dates or a single tour date plus a guest
 * count, then continues toward booking. AvailabilitySheet drives an AvailabilityModel: a
 * LaunchedEffect keyed on the model's month reloads availability through the app graph's API. The
 * month bar, calendar and guest steppers read and write that same model. The scrolling body holds
 * the heading, the calendar or an error, the guest controls and a summary line. A pinned
 * BookNowBar below it prices the current selection, enables continue only when the model reports
 * completeness, and hands the selection and computed total to the caller.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.system.ErrorStateScreen

import kotlinx.coroutines.launch

/**
 * Modal sheet to pick availability (stay dates or a tour date) and the number of guests.
 */
@Composable
fun AvailabilitySheet(
    detail: ProductDetail,
    model: AvailabilityModel,
    inAppCheckout: Boolean,
    onDismiss: () -> Unit,
    onContinue: (BookingSelection, explicitTotal: Double?) -> Unit,
) {
    val graph = LocalAppGraph.current
    val strings = rememberStrings()
    val scope = rememberCoroutineScope()
    // This one flag picks the stay or tour variant for the heading text and alignment, the
    // calendar style, the guest control and the summary icon, so a new product kind falls into the
    // tour branch everywhere.
    val isStay = detail.card.kind == ProductKind.STAY
    val heading = stringResource(
        if (isStay) R.string.product_choose_dates else R.string.product_choose_date,
    )

    // The effect restarts whenever model.month changes, which cancels any load still running for
    // the previous month before starting the new one.
    LaunchedEffect(model.month) { model.load(graph.api) }

    // Skipping the partially expanded state opens the sheet straight to full height, so the pinned
    // continue bar is visible at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = BkColor.screen,
        scrimColor = BkColor.ink.copy(alpha = 0.45f),
    ) {
        Column(
            Modifier.fillMaxWidth().testTag("sheet.availability"),
        ) {
            // weight(1f, fill = false) lets this scrolling body shrink to leave room for the bar
            // below without stretching when content is short, and verticalScroll lets the overflow
            // scroll inside that space.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = BkCustomer.Spacing.page,
                        top = 6.dp,
                        end = BkCustomer.Spacing.page,
                        bottom = BkCustomer.Spacing.m,
                    ),
                verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
            ) {
            Text(
                heading,
                Modifier.fillMaxWidth().semantics { this.heading() },
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                ),
                textAlign = if (isStay) TextAlign.Start else TextAlign.Center,
            )

            AvailabilityMonthBar(model)

            // A non-null error replaces the calendar entirely, and the error screen is sized to
            // the grid height plus 28.dp so the sheet keeps a similar height. Retry runs load in
            // the composition scope, outside the LaunchedEffect, so it does not wait for a month
            // change. ErrorStateScreen returns Unit, which is non-null, so the elvis branch runs
            // only when error is null.
            model.error?.let { err ->
                ErrorStateScreen(
                    error = err,
                    modifier = Modifier.height(AvailabilityGridHeight + 28.dp),
                    onRetry = { scope.launch { model.load(graph.api) } },
                )
            } ?: Box(contentAlignment = Alignment.Center) {
                val style = if (isStay) CalendarStyle.Stay else CalendarStyle.Tour
                AvailabilityCalendar(model = model, style = style)
                // The spinner overlays the calendar only while the model has no days yet. A reload
                // over days that are already present keeps the grid visible with no overlay.
                if (model.loading && model.days.isEmpty()) {
                    val loadingLabel = stringResource(R.string.common_loading)
                    CircularProgressIndicator(
                        modifier = Modifier.semantics {
                            contentDescription = loadingLabel
                        },
                        color = BkColor.azure,
                    )
                }
            }

            // Both branches bind the same model.guests value. Only the tour row also shows the
            // product's maxGuests caption.
            if (isStay) GuestsCard(model)
            else ParticipantsRow(model, detail.maxGuests)

            Summary(model, detail, heading, isStay)
            }

            // Booking CTA, pinned below the scrolling content.
            val selection = model.selection
            // The total exists only once there is a selection. A missing priceFrom is treated as
            // 0.0, so a product without a price still yields model.total(0.0, priceUnit) rather
            // than null.
            val total = selection?.let {
                model.total(detail.card.priceFrom ?: 0.0, detail.card.priceUnit)
            }
            // A null displayPrice switches the bar's leading slot from a price to the request
            // variant below.
            val displayPrice = BookNowBarPrice.price(
                card = detail.card,
                selection = selection,
                total = total,
                cleaningFee = model.cleaningFee,
                includesDate = false,
                strings = strings,
            )
            // The click handler reads model.selection again at tap time and does nothing if it has
            // become null. It passes the total computed in this composition, which may be null.
            BookNowBar(
                leading = if (displayPrice != null) BarLeading.Price(displayPrice) else BarLeading.Request,
                title = stringResource(R.string.product_continue),
                enabled = model.isComplete,
                footer = if (inAppCheckout) {
                    stringResource(R.string.product_next_account)
                } else {
                    stringResource(R.string.product_no_account_note)
                },
                insetBottom = false,
                buttonMaxWidth = 132.dp,
                tag = "availability.continue",
                onClick = {
                    model.selection?.let { onContinue(it, total) }
                },
            )
        }
    }
}

/**
 * Tour guest control. Separators frame it above and below, and FlowRow wraps the stepper under the
 * label when the width cannot fit both, while SpaceBetween pins them to opposite edges when they
 * share a line.
 */
@Composable
private fun ParticipantsRow(model: AvailabilityModel, maxGuests: Int?) {
    val label = stringResource(R.string.product_participants)
    Column {
        BkSeparator()
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = BkCustomer.Spacing.s),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
        ) {
            Text(
                label,
                modifier = Modifier.align(Alignment.CenterVertically),
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            Row(
                modifier = Modifier.align(Alignment.CenterVertically),
                horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The stepper clamps to 1..model.guestLimit() and writes straight into
                // model.guests, so the model owns the count and the limit.
                CountStepper(
                    value = model.guests,
                    range = 1..model.guestLimit(),
                    onChange = { model.guests = it },
                    label = label,
                    tag = "participants",
                )
                // The caption appears only when the product defines maxGuests. It does not feed
                // the stepper range, which comes from guestLimit().
                maxGuests?.let {
                    Text(
                        stringResource(R.string.product_max_guests, it),
                        style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                    )
                }
            }
        }
        BkSeparator()
    }
}

/**
 * Stay guest control: a bordered, rounded card with the same model binding as the tour row. It
 * uses the "guests" test prefix instead of "participants".
 */
@Composable
private fun GuestsCard(model: AvailabilityModel) {
    val guests = stringResource(R.string.product_guests_title)
    FlowRow(
        Modifier
            .fillMaxWidth()
            .background(BkColor.card, RoundedCornerShape(BkCustomer.Radius.tile))
            .border(1.dp, BkColor.line, RoundedCornerShape(BkCustomer.Radius.tile))
            .padding(horizontal = BkCustomer.Spacing.l, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
    ) {
        Text(
            guests,
            modifier = Modifier.align(Alignment.CenterVertically),
            style = TextStyle(
                color = BkColor.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
        CountStepper(
            value = model.guests,
            range = 1..model.guestLimit(),
            onChange = { model.guests = it },
            label = guests,
            tag = "guests",
            modifier = Modifier.align(Alignment.CenterVertically),
        )
    }
}

/**
 * Renders the selection summary. AvailabilitySummary builds the text from the model and departure
 * time. A null line falls back to defaultPrompt (the sheet heading) in muted normal weight, and a
 * non-null hint adds a second amber line.
 */
@Composable
private fun Summary(
    model: AvailabilityModel,
    detail: ProductDetail,
    defaultPrompt: String,
    isStay: Boolean,
) {
    val strings = rememberStrings()
    val summary = AvailabilitySummary.line(model, detail.departureTime, strings)
    val hint = AvailabilitySummary.hint(model, strings)
    Column(
        Modifier.heightIn(min = 48.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        ) {
            // Stays get a 40.dp glow circle behind the 22.dp icon, while tours get a plain 28.dp
            // box. The hint indent below depends on these sizes.
            Box(
                modifier = if (isStay) {
                    Modifier.size(40.dp).background(BkColor.glow, CircleShape)
                } else {
                    Modifier.size(28.dp)
                },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.CalendarMonth,
                    contentDescription = null,
                    tint = BkColor.azure,
                    modifier = Modifier.size(22.dp),
                )
            }
            Text(
                summary ?: defaultPrompt,
                modifier = Modifier
                    .weight(1f)
                    .testTag("availability.summary"),
                style = TextStyle(
                    color = if (summary == null) BkColor.muted else BkColor.ink,
                    fontSize = 16.sp,
                    fontWeight = if (summary == null) FontWeight.Normal else FontWeight.SemiBold,
                ),
            )
        }
        // Both indents equal the icon box width plus 12.dp (40 + 12 for stays, 28 + 12 for tours).
        // Changing a box size or the row spacing means updating these values too.
        hint?.let {
            // Aligns under the summary text, not under the icon.
            Text(
                it,
                modifier = Modifier.padding(start = if (isStay) 52.dp else 40.dp),
                style = TextStyle(
                    color = BkCustomer.Colors.amberText,
                    fontSize = 13.sp,
                ),
            )
        }
    }
}
