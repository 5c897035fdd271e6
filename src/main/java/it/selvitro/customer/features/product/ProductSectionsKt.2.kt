/*
 * Renders a scooter product's detail screen in Compose. When the detail carries a rental block,
 * the whole screen is handed to the rental sheet. Otherwise a column stacks the title and price,
 * then each optional section, shown only when its data is present. A private helper maps
 * presentation info-icon kinds to Material outlined icons.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.DoorFront
import androidx.compose.material.icons.outlined.EuroSymbol
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.design.rememberStrings

/**
 * Read once at file level and passed to the cancellation panel as its colour.
 */
private val ink = BkColor.ink

/**
 * The when is an exhaustive expression over InfoIcon, so adding a kind will not compile until it
 * gets an icon here.
 */
private fun infoIcon(icon: ProductPresentation.InfoIcon): ImageVector = when (icon) {
    ProductPresentation.InfoIcon.CLEANING -> Icons.Outlined.CleaningServices
    ProductPresentation.InfoIcon.MIN_STAY -> Icons.Outlined.Schedule
    ProductPresentation.InfoIcon.CHECK_IN -> Icons.Outlined.CalendarMonth
    ProductPresentation.InfoIcon.CHECK_OUT -> Icons.Outlined.DoorFront
    ProductPresentation.InfoIcon.CITY_TAX -> Icons.Outlined.EuroSymbol
}

@Composable
fun ScooterDetailContent(
    detail: ProductDetail,
    delivery: RentalDeliveryState? = null,
) {
    // Resolved once and used for the subtitle on both the rental and standard paths.
    val s = rememberStrings()
    val rental = detail.rental
    if (rental != null) {
        // Products with a rental block are rendered entirely by the rental sheet.
        RentalSheetDetailContent(
            detail = detail,
            rental = rental,
            subtitle = ProductPresentation.scooterSubtitle(detail, s),
            rentalState = delivery,
        )
        // Without this return the standard column would also be composed below the rental sheet.
        return
    }
    // Sections are 20dp apart, while the inner column keeps the title and price closer at 12dp.
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only the title and the scooter subtitle are supplied; the other slots get null or an
            // empty list.
            ProductTitleBlock(
                detail.card.title,
                null,
                null,
                emptyList(),
                ProductPresentation.scooterSubtitle(detail, s),
            )
            ProductPriceBlock(detail.card)
        }
        // The default null argument hides the delivery section entirely.
        if (delivery != null) {
            RentalDeliverySection(state = delivery)
        }
        // An empty list hides the whole section, heading included.
        if (detail.requirements.isNotEmpty()) ProductSection(stringResource(R.string.product_requirements)) {
            ScooterGoodToKnow(
                detail.requirements,
            )
        }
        detail.meetingPoint?.let {
            ProductPlacePanel(
                title = stringResource(R.string.product_pickup_point),
                place = it,
            )
        }
        ProductCancellationPanel(
            detail.cancellation.text,
            ink,
        )
        // isNotBlank also skips descriptions that are only whitespace.
        if (detail.description.isNotBlank()) ProductDescriptionPanel(detail.description)
    }
}
