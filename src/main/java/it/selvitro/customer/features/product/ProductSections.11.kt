/*
 * Builds the stay product screen in Compose from one ProductDetail: a header with title and price,
 * then sections that appear only when their part of the detail is present. Text comes from two
 * sources, the rememberStrings bundle for ProductPresentation helpers and Android string resources
 * for section titles.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.design.rememberStrings

/**
 * Held at file level so the house rules text reuses the same muted colour.
 */
private val muted = BkColor.muted

// Stay detail screen: title and price, then stay facts, amenities, check-in, host,
// cancellation, house rules and description; optional sections are skipped when empty.
@Composable
fun StayDetailContent(detail: ProductDetail) {
    // Fetched once per composition and handed to both the facts builder and the check-in row
    // builder.
    val strings = rememberStrings()
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // The tighter 12dp spacing groups title and price as one header inside the outer 18dp
        // rhythm.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ProductTitleBlock(
                detail.card.title,
                detail.card.rating,
                detail.card.reviewCount,
                ProductPresentation.metaDetails(detail),
            )
            ProductPriceBlock(
                card = detail.card,
            )
        }
        // A null stay drops facts, amenities and check-in together; a non-null stay always shows
        // the facts row.
        detail.stay?.let { stay ->
            StayFactsRow(ProductPresentation.facts(stay, strings))
            if (stay.amenities.isNotEmpty()) {
                ProductSection(stringResource(R.string.product_amenities)) {
                    StayAmenityChips(stay.amenities)
                }
            }
            // takeIf turns an empty row list into null, so no check-in panel appears with only a
            // heading.
            ProductPresentation.checkInRows(stay, strings)
                .takeIf { it.isNotEmpty() }
                ?.let { rows -> StayInfoPanel(stringResource(R.string.product_check_in), rows) }
        }
        detail.operatorInfo?.let { operator ->
            ProductPanel(
                title = stringResource(R.string.product_host),
            ) {
                ProductOperatorRow(operator)
            }
        }
        // Shown unconditionally, unlike the other panels.
        ProductCancellationPanel(detail.cancellation.text, BkColor.ok)
        // Whitespace-only rules are treated like null and skip the panel.
        detail.stay?.houseRules?.takeIf { it.isNotBlank() }?.let { rules ->
            ProductPanel(
                title = stringResource(R.string.product_house_rules),
            ) {
                Text(rules, style = style(15.sp, muted, lineHeight = 21.sp))
            }
        }
        if (detail.description.isNotBlank()) {
            ProductDescriptionPanel(detail.description)
        }
    }
}
