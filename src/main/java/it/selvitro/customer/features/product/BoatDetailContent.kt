/*
 * Renders the boat-charter product page as a stateless composable. The caller owns the selected
 * option and whether the route list is expanded, passing both in as parameters. Taps go back out
 * through onSelect and onShowAll, which are handed unchanged to the route picker. The option
 * resolved from the boat and the selected id drives both the itinerary and departure-port panels,
 * so changing the selection redraws them together. Sections whose data is null or empty are left
 * out, except the cancellation panel.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.design.rememberStrings

/**
 * Boat-charter detail: title block with facts row, the route picker, and the boat's
 * itinerary, inclusion, extras, departure, cancellation and description panels.
 */
@Composable
fun BoatDetailContent(
    detail: ProductDetail,
    selectedOptionId: String?,
    routesExpanded: Boolean,
    onSelect: (String) -> Unit,
    onShowAll: () -> Unit,
) {
    // Read once here and shared by the facts row and the extras lines, both of which build their
    // text through BoatPresentation.
    val strings = rememberStrings()
    val boat = detail.boat
    // Null when the product has no boat, which hides the itinerary panel; departurePort takes it
    // as nullable and is still called when a boat exists but no option resolves.
    val option = boat?.let { BoatPresentation.resolve(it, selectedOptionId) }
    // A pair whose first value is the rating and second the review count; when the pair is null
    // both title-block fields receive null.
    val rating = BoatPresentation.titleRating(detail)
    // Sections sit 20 dp apart, while the title block and facts row are grouped tighter at 14 dp.
    Column(
        modifier = Modifier.testTag("boat.detail"),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Title block and facts row.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            ProductTitleBlock(
                title = detail.card.title,
                rating = rating?.first,
                reviewCount = rating?.second,
                details = BoatPresentation.titleDetails(detail),
            )
            // Facts row, only for a boat.
            boat?.let { BoatFactsRow(facts = BoatPresentation.facts(detail, it, strings)) }
        }

        // Route picker.
        BoatOptionPicker(
            detail = detail,
            selectedId = selectedOptionId,
            routesExpanded = routesExpanded,
            onSelect = onSelect,
            onShowAll = onShowAll,
        )

        // Itinerary free text, scoped to the SELECTED option.
        BoatPresentation.clean(option?.itinerary)?.let { itineraryText ->
            ProductPanel(
                modifier = Modifier.testTag("boat.itinerary"),
                title = stringResource(R.string.boats_detail_itinerary),
            ) {
                Text(
                    itineraryText,
                    style = TextStyle(
                        color = BkColor.muted,
                        fontSize = 15.sp,
                        lineHeight = 21.sp,
                    ),
                )
            }
        }

        // What's included / not included (bulleted lists).
        if (detail.inclusions.isNotEmpty()) {
            // Inclusions keep the checklist's default line icon and color; the not-included list
            // below overrides both with a cancel icon in muted color to set it apart.
            ProductChecklist(
                title = stringResource(R.string.boats_detail_included),
                items = detail.inclusions,
            )
        }
        if (detail.notIncluded.isNotEmpty()) {
            ProductChecklist(
                title = stringResource(R.string.boats_detail_not_included),
                items = detail.notIncluded,
                icon = Icons.Outlined.Cancel,
                tint = BkColor.muted,
            )
        }

        // Extras configured on the boat.
        boat?.extras?.takeIf { it.isNotEmpty() }?.let { extras ->
            ProductChecklist(
                title = stringResource(R.string.boats_detail_extras),
                items = extras.map { BoatPresentation.extraLine(it, strings) },
                icon = Icons.Outlined.AddCircleOutline,
            )
        }

        // Departure port.
        boat?.let { BoatPresentation.departurePort(option, detail, it) }?.let { port ->
            ProductPlacePanel(
                title = stringResource(R.string.boats_detail_departure_port),
                place = ProductDetail.MeetingPoint(port),
            )
        }

        // Rendered unconditionally, unlike every other panel here, so how the cancellation text is
        // shown is left entirely to ProductCancellationPanel.
        ProductCancellationPanel(text = detail.cancellation.text, tint = BkColor.ok)

        // isNotBlank also skips descriptions made only of whitespace, so no empty description
        // panel is drawn.
        if (detail.description.isNotBlank()) {
            ProductDescriptionPanel(text = detail.description)
        }
    }
}
