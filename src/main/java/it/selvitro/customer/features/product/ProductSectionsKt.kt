/*
 * Builds the tour product screen in Compose from a ProductDetail and three mutually exclusive
 * offer sources: an experience choice, an NCC transport offer, or a list of tour operators. It
 * first works out the price card, the selected operator and the included and excluded lists. Then
 * it lays out the title, the price, optional group tiers, the caller's transport card, highlights,
 * the offer section, itinerary, checklists, meeting point, operator info and description.
 * Experience outranks NCC, which outranks operators, and the same priority gates every block tied
 * to a source.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ExperienceChoice
import it.selvitro.customer.api.ExperienceRules
import it.selvitro.customer.api.PriceUnit
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.TourNcc
import it.selvitro.customer.api.TourNccChoice
import it.selvitro.customer.api.TourOperator
import it.selvitro.customer.api.TourOperatorSheet
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.format.Money

private val muted = BkColor.muted

/**
 * Selection and NCC choices arrive as parameters and user actions leave through the callbacks, so
 * the caller owns all state and recomposes with new values.
 */
@Composable
internal fun TourDetailContent(
    detail: ProductDetail,
    operators: List<TourOperator> = emptyList(),
    selectedOfferId: String? = null,
    onSelectOperator: (String) -> Unit = {},
    ncc: TourNcc? = null,
    nccChoice: TourNccChoice? = null,
    onDeparture: (String) -> Unit = {},
    onNccProvider: (String) -> Unit = {},
    transportCard: @Composable () -> Unit = {},
    experience: ExperienceChoice? = null,
) {
    val strings = rememberStrings()
    // An operator is selected only when there is neither an experience nor an NCC. An unknown or
    // null selectedOfferId falls back to the first operator, and an empty list yields null.
    val selectedOperator = if (experience == null && ncc == null) {
        operators.firstOrNull { it.offerId == selectedOfferId } ?: operators.firstOrNull()
    } else {
        null
    }
    val experienceFrom = experience?.let { ExperienceRules.lowest(it.offers) }
    // The operator price is computed only when no experience price was found and there is no NCC,
    // so an operator price never replaces an experience price.
    val fromOperator = if (experienceFrom == null && ncc == null) TourOperatorSheet.from(operators, detail.card) else null
    // The price card comes from the experience lowest price first, then the operator price, then
    // the product's own card. The pair's boolean picks PER_PERSON when true and PER_GROUP when
    // false, so (45.0, false) gives fromPriceEur 45.0 with PER_GROUP.
    val priceCard = experienceFrom?.let { (price, perPerson) ->
        detail.card.copy(fromPriceEur = price, priceUnit = if (perPerson) PriceUnit.PER_PERSON else PriceUnit.PER_GROUP)
    } ?: fromOperator?.let { (price, perPerson) ->
        detail.card.copy(fromPriceEur = price, priceUnit = if (perPerson) PriceUnit.PER_PERSON else PriceUnit.PER_GROUP)
    } ?: detail.card
    // Both lists depend on selectedOperator, which is null whenever an experience or NCC is
    // present.
    val (included, excluded) = TourOperatorSheet.lists(selectedOperator, detail)
    // Il punto d'incontro si mostra solo se ha coordinate valide.
    val meetingPoint = detail.meetingPoint?.takeIf { hasMapPoint(it.lat, it.lng) }
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            ProductTitleBlock(
                title = detail.card.title,
                rating = detail.card.rating,
                reviewCount = detail.card.reviewCount,
                metaDetails = ProductPresentation.metaDetails(detail),
                inset = true,
            )
            ProductPriceBlock(card = priceCard)
            // The tier label needs at least two tiers and is hidden whenever an NCC or experience
            // is shown.
            if (detail.groupTiers.size >= 2 && ncc == null && experience == null) {
                // The formatter lambda is kept per strings instance, so the same function is
                // reused across recompositions until strings changes.
                val money = remember(strings) { { amount: Double -> Money.eur(amount, strings.language) } }
                Text(
                    TourTiers.label(detail.groupTiers, strings, money),
                    modifier = Modifier
                        .padding(horizontal = BkCustomer.Spacing.page)
                        .background(BkColor.glow.copy(alpha = 0.16f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .testTag("product.tiers"),
                    style = TextStyle(color = BkColor.azure2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
            }
        }
        transportCard()
        // The panel has one row per highlight plus a final cancellation row, so it has at least
        // one row even with no highlights.
        ProductRowsPanel(detail.highlights.size + 1) { index ->
            if (index < detail.highlights.size) {
                val highlight = detail.highlights[index]
                ProductIconRow(ProductIcons.highlight(highlight).vector, highlight, true)
            } else {
                ProductIconRow(ProductIcon.CANCELLATION.vector, detail.cancellation.text, false)
            }
        }
        // Mai miscelare opzioni di un NCC con un'altra fonte.
        when {
            // Only the first matching branch runs, and with no experience, no NCC and no operators
            // no offer section appears.
            experience != null -> ExperienceOffersSection(experience)
            ncc != null -> TourNccSection(ncc, nccChoice, onDeparture, onNccProvider)
            operators.isNotEmpty() -> TourOperatorsSection(operators, selectedOfferId, onSelectOperator)
        }
        if (detail.itinerary.isNotEmpty()) {
            ProductSection(stringResource(R.string.product_itinerary)) {
                ProductPanel { ProductTimeline(detail.itinerary) }
            }
        }
        if (included.isNotEmpty()) ProductChecklist(stringResource(R.string.product_included), included, compact = false)
        if (excluded.isNotEmpty()) ProductChecklist(stringResource(R.string.product_not_included), excluded, Icons.Outlined.Cancel, muted, compact = false)
        if (detail.requirements.isNotEmpty()) ProductChecklist(stringResource(R.string.product_requirements), detail.requirements, Icons.Outlined.Info, compact = false)
        meetingPoint?.let {
            ProductPlacePanel(stringResource(R.string.product_meeting_point), it)
        }
        // Operator info is shown only when there are no operators, no NCC and no experience.
        detail.operatorInfo?.takeIf { operators.isEmpty() && ncc == null && experience == null }?.let { operator ->
            ProductSection(stringResource(R.string.product_operator)) { ProductPanel { ProductOperatorRow(operator) } }
        }
        // Blank descriptions, including ones that are only whitespace, are skipped.
        if (detail.description.isNotBlank()) ProductDescriptionPanel(detail.description)
    }
}
