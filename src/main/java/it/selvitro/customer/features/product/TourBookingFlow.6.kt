/*
 * Renders the second step of the tour request form, where the customer sees who will run the tour
 * and what it includes before continuing. ChooseStep reads everything from a TourRequestModel: it
 * turns the model's pending action into a card status, then builds operator cards in one of three
 * layouts. The layouts are NCC departure operators, several offers, or a single resolved offer.
 * The screen then lays out the summary, the cards, the optional vehicle, extras and transport
 * blocks, the inclusions card, any error and a continue button. hoursLabel and tierLine build the
 * text pieces used in the card subtitles and the inclusions list.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.customer.R
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.TourBooking
import it.selvitro.customer.api.TourOperator
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.form.FormColors
import it.selvitro.customer.features.form.FormBottomBar
import it.selvitro.customer.features.form.FormButton
import it.selvitro.customer.features.form.FormCard
import it.selvitro.customer.features.form.FormNavBar
import it.selvitro.customer.features.form.FormStepHeader
import it.selvitro.customer.features.form.FormSummaryCard
import it.selvitro.customer.features.form.TourFormRules
import it.selvitro.customer.format.Money
import java.util.Locale

/**
 * Stateless screen body: all selection changes go out through onOperator, onNccProvider, onBack
 * and onNext. When a selection callback is null, no card of that kind gets a click handler.
 */
@Composable
private fun ChooseStep(
    model: TourRequestModel,
    strings: Strings,
    shownName: String?,
    operators: List<TourOperator>,
    bookings: Map<String, TourBooking>,
    onOperator: ((String) -> Unit)?,
    onNccProvider: ((String) -> Unit)?,
    /** Optional transport panel, shown under the vehicle and extras blocks. */
    transportCard: (@Composable () -> Unit)?,
    onBack: () -> Unit,
    onNext: () -> Unit,
    tenderButton: @Composable () -> Unit,
) {
    val detail = model.detail
    val language = strings.language
    // Keyed on language, so the same formatter lambda is reused across recompositions until the
    // language changes.
    val formatPrice: (Double) -> String = remember(language) { { d: Double -> Money.eur(d, language) } }

    // Status shown on the selected card, derived from the engine's pending action.
    val action = model.action
    // The status only ever appears on the selected card. With no pending action, Loading is shown
    // only while a date is set and the draft has not failed. Otherwise the card shows None.
    val status: OperatorCardData.Status = when (action) {
        is TourRequestModel.Action.Pay -> OperatorCardData.Status.Pay(action.now)
        TourRequestModel.Action.Request -> OperatorCardData.Status.Request
        null ->
            if (!model.draftFailed && model.date != null) {
                OperatorCardData.Status.Loading
            } else {
                OperatorCardData.Status.None
            }
    }

    // Rows for the shared OperatorCard.
    val ncc = model.ncc
    // The branches are checked in order, so an NCC tour always wins. The offer list is used only
    // when it has more than one entry and no experience is set on the model.
    val cards: List<OperatorCardData> = when {
        // NCC tour: one card per departure operator.
        ncc != null ->
            ncc.departure.operators.map { op ->
                val isSelected = op.providerId == ncc.op.providerId
                // The vehicle shown: the running selection for the chosen operator, otherwise the
                // one fitting the seats, else the biggest.
                val vehicle = if (isSelected) model.vehicle
                else op.vehicleFor(model.seats) ?: op.sortedVehicles.lastOrNull()
                // listOfNotNull drops missing pieces. With no vehicle and no duration from
                // hoursLabel, the subtitle becomes an empty string.
                val subParts = listOfNotNull(
                    vehicle?.let { v ->
                        "${formatPrice(v.price)} ${strings.get(R.string.tours_ncc_per_car)}"
                    },
                    vehicle?.let { TourNccPresentation.vehicle(it, strings) },
                    hoursLabel(detail, op.durationHours),
                )
                // The selected operator shows the live quote total, which is null until a quote
                // exists. Other operators show their vehicle's price, and only they get a click
                // handler.
                OperatorCardData(
                    op.providerId,
                    op.providerName,
                    subParts.joinToString(" · "),
                    if (isSelected) model.quote?.total else vehicle?.price,
                    isSelected,
                    if (isSelected) status else OperatorCardData.Status.None,
                    if (!isSelected && onNccProvider != null) {
                        { onNccProvider(op.providerId) }
                    } else null,
                )
            }
        // Several operators: one card per offer; sold-out offers stay visible but not selectable.
        operators.size > 1 && model.experience == null -> operators.map { o ->
            val isSelected = o.offerId == model.operatorCard?.offerId
            // An offer without a booking entry gets status None and no price.
            val booking = bookings[o.offerId]
            val perPerson = strings.get(
                if (o.perPerson) R.string.form_tour_per_person else R.string.form_tour_per_group,
            )
            // The selected card takes the engine-derived status even if its booking is full. A
            // paying booking with no payNow amount shows a Pay status of 0.0.
            val cardStatus = when {
                isSelected -> status
                booking == null -> OperatorCardData.Status.None
                booking.full -> OperatorCardData.Status.Full
                booking.pays -> OperatorCardData.Status.Pay(booking.payNow ?: 0.0)
                else -> OperatorCardData.Status.Request
            }
            // The selected card falls back to the booking total while no quote exists. Full offers
            // get no click handler; an offer with no booking entry is still clickable because
            // booking?.full is then null, not true.
            OperatorCardData(
                o.offerId,
                o.providerName,
                listOfNotNull(
                    "${strings.get(R.string.form_from_price)} ${formatPrice(o.fromPrice)} $perPerson",
                    hoursLabel(detail, o.durationHours),
                ).joinToString(" · "),
                if (isSelected) model.quote?.total ?: booking?.total else booking?.total,
                isSelected,
                cardStatus,
                if (!isSelected && onOperator != null && booking?.full != true) {
                    { onOperator(o.offerId) }
                } else null,
            )
        }
        // One resolved offer: its group tiers and duration, else the request header bits.
        else -> {
            // Two or more group tiers give a tier line plus duration, and either piece may be null
            // and dropped. With one tier or none, the request header bits are used instead.
            val subParts = if (model.tiers.size > 1) {
                listOfNotNull(tierLine(formatPrice, strings, model.tiers),
                    hoursLabel(detail, model.operatorCard?.durationHours))
                    .joinToString(" · ")
            } else {
                headerBits(model, strings)
                    .joinToString(" · ")
            }
            // Locale.ROOT keeps the capitalisation independent of the device locale. An empty name
            // stays empty.
            val title = (shownName ?: model.operatorLabel).replaceFirstChar { it.uppercase(Locale.ROOT) }
            val total = model.quote?.total
            // The single card is always selected and has no click handler, so there is nothing to
            // pick.
            listOf(
                OperatorCardData(
                    "one",
                    title,
                    subParts,
                    total,
                    true,
                    status,
                    null,
                ),
            )
        }
    }
    // Decides between the "choose" and "visit" step titles.
    val hasChoice = cards.size > 1

    Column(Modifier.fillMaxSize()) {
        FormNavBar(detail.card.title, onBack)

        // weight(1f) lets the scrolling body take the space left between the nav bar and the
        // bottom bar.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            FormStepHeader(
                number = 2,
                stepTitle = stringResource(
                    if (hasChoice) R.string.form_tour_s2_choose else R.string.form_tour_s2_visit,
                ),
            )

            // Read-only plan recap.
            FormSummaryCard(detail.card.title, summary(model, strings), onBack)

            // Each card gets the seat count alongside its data.
            cards.forEach { card -> OperatorCard(card, model.seats, strings) }

            if (model.ncc != null) {
                VehicleBlock(model, strings)
            }

            if (model.extras.isNotEmpty()) ExtrasBlock(model, strings)

            transportCard?.invoke()

            // What the offer includes, plus its duration line when one is known.
            val listedInclusions = model.operatorCard?.inclusions?.takeIf { it.isNotEmpty() }
                ?: detail.inclusions
            // An NCC operator's duration takes priority over the chosen offer's.
            val durationHours = model.ncc?.op?.durationHours ?: model.operatorCard?.durationHours
            val duration = hoursLabel(detail, durationHours)
            // The card appears when there is at least one inclusion or a duration. The duration is
            // appended as the last line, after the inclusions.
            val showIncluded = listedInclusions.isNotEmpty() || duration != null
            if (showIncluded) {
                FormCard(Modifier.testTag("tour.included"), radius = 18.dp) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            stringResource(R.string.form_tour_included),
                            style = TextStyle(color = FormColors.navy, fontSize = 20.sp, fontWeight = FontWeight.Bold),
                            modifier = Modifier.semantics { heading() },
                        )
                        (listedInclusions + listOfNotNull(
                            duration?.let { strings.get(R.string.form_tour_duration, it) },
                        )).forEach { line ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Decorative icon: the text beside it carries the meaning, so
                                // accessibility services skip it.
                                Icon(
                                    imageVector = Icons.Outlined.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = FormColors.ok,
                                )
                                Text(line, style = TextStyle(color = FormColors.navy, fontSize = 16.sp))
                            }
                        }
                    }
                }
            }

            // The model's error text is shown as is, below the inclusions.
            model.error?.let {
                Text(
                    text = it,
                    modifier = Modifier.testTag("tourRequest.error"),
                    style = TextStyle(color = FormColors.danger, fontSize = 14.sp),
                )
            }

            tenderButton()
        }

        FormBottomBar {
            // A pending Pay action puts the amount due now into the button label. Every other case
            // uses the plain continue label.
            val pay = model.action as? TourRequestModel.Action.Pay
            val cta = when {
                pay != null ->
                    stringResource(R.string.form_continue_deposit, Money.eur(pay.now, language))
                else -> stringResource(R.string.form_continue)
            }
            // Example: with a date set, no pending action and no failed draft (the Loading state),
            // the button stays disabled.
            FormButton(
                label = cta,
                onClick = onNext,
                modifier = Modifier.fillMaxWidth().testTag("tour.continue2"),
                // Needs a date, and either a pending action or a failed draft to recover from.
                enabled = model.date != null && (model.action != null || model.draftFailed),
            )
        }
    }
}


/**
 * The raw value is trimmed first. If TourRequestRules.hours yields a value, it is shown with an
 * "h" suffix; otherwise any non-empty raw text is shown unchanged. Only when that text is empty
 * does it fall back to the product's duration label, and a blank label returns null so callers
 * drop it.
 */
private fun hoursLabel(detail: ProductDetail, raw: String?): String? {
    val s = raw?.trim().orEmpty()
    TourRequestRules.hours(s)?.let { return "${it}h" }
    if (s.isNotEmpty()) return s
    return detail.durationLabel?.takeIf { it.isNotBlank() }
}


/**
 * Delegates to TourFormRules.tierLine, passing one string template for the first tier and another
 * for each later tier. It returns null when that call does, which the caller's listOfNotNull then
 * drops.
 */
private fun tierLine(
    formatPrice: (Double) -> String,
    strings: Strings,
    tiers: List<ProductDetail.GroupTier>,
): String? = TourFormRules.tierLine(
    tiers,
    formatPrice,
    { p, r -> strings.get(R.string.form_tour_tier_first, p, r) },
    { p, r -> strings.get(R.string.form_tour_tier_next, p, r) },
)
