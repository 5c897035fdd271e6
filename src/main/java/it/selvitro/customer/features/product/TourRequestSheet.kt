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
