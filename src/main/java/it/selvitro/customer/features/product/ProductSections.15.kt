/*
 * Renders the body of a service product's detail screen from one ProductDetail as a vertical
 * stack: title and price first, then optional checklists, requirements, operator and description
 * panels. Each optional section is drawn only when its data is present, so a sparse detail shows
 * just the title and price block.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.design.rememberStrings

/**
 * One muted tint is shared by the not-included item icons and the requirement text.
 */
private val muted: Color = BkColor.muted

@Composable
fun ServiceDetailContent(detail: ProductDetail) {
    val strings = rememberStrings()
    // Requirements, followed by the guest limit line when one is set
    val requirementLines = buildList {
        addAll(detail.requirements)
        // A null maxGuests adds nothing. A set value is appended after any requirements, so the
        // guest limit is always the last line of the panel.
        detail.maxGuests?.let { add(strings[R.string.product_max_guests_line, it]) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ProductTitleBlock(
                title = detail.card.title,
                rating = detail.card.rating,
                reviewCount = detail.card.reviewCount,
                details = ProductPresentation.metaDetails(detail)
            )
            ProductPriceBlock(detail.card, exactPrice = true)
        }
        // Empty lists skip their checklist entirely, so no section heading is shown without items.
        if (detail.highlights.isNotEmpty()) {
            ProductChecklist(stringResource(R.string.product_highlights), detail.highlights)
        }
        if (detail.inclusions.isNotEmpty()) {
            ProductChecklist(stringResource(R.string.product_included), detail.inclusions)
        }
        if (detail.notIncluded.isNotEmpty()) {
            ProductChecklist(
                title = stringResource(R.string.product_not_included),
                items = detail.notIncluded,
                itemIcon = Icons.Outlined.Cancel,
                itemTint = muted
            )
        }
        // The panel appears if either requirements or a guest limit exist. For example, zero
        // requirements with maxGuests = 4 still shows a one-line panel.
        if (requirementLines.isNotEmpty()) {
            ProductPanel(title = stringResource(R.string.product_requirements)) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    requirementLines.forEach { line ->
                        Text(line, style = style(15.sp, muted))
                    }
                }
            }
        }
        detail.operatorInfo?.let { operator ->
            ProductPanel(title = stringResource(R.string.product_operator)) {
                ProductOperatorRow(operator)
            }
        }
        // A description that holds only whitespace counts as blank and is not shown.
        if (detail.description.isNotBlank()) {
            ProductDescriptionPanel(detail.description)
        }
    }
}
