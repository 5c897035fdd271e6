/*
 * Renders a product's tour-operator offers as a heading, a count subtitle and one selectable card
 * per operator. TourOperatorsSection marks a card selected when its offerId equals selectedId, and
 * reports taps upward as that offerId. OperatorCard turns the single selected flag into the
 * border, the pill and the accessibility state, and takes all its text from
 * TourOperatorsPresentation. Nothing is remembered here, so a tap changes the cards only after the
 * caller passes back a new selectedId.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsBoat
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.TourOperator
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.RemoteImage
import it.selvitro.customer.design.rememberStrings

/**
 * The tour-operators section: a subtitle built from the operator count, then one selectable
 * operator card per offer. Stateless — the parent resolves the operators and owns the selected id.
 */
@Composable
fun TourOperatorsSection(
    operators: List<TourOperator>,
    selectedId: String?,
    onSelect: (String) -> Unit,
) {
    // Strings is resolved once and handed to every card, so the subtitle and all cards format with
    // the same instance.
    val strings = rememberStrings()
    Column(modifier = Modifier.testTag("tourOperators.section")) {
        ProductSection(title = stringResource(R.string.tours_offers_heading)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = BkCustomer.Spacing.page),
                verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
            ) {
                // The subtitle depends only on the count, so an empty list still shows it, with 0
                // passed in and no cards below.
                Text(
                    text = TourOperatorsPresentation.subtitle(operators.size, strings),
                    style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
                )
                // If selectedId is null, no card is selected. Operators sharing an offerId would
                // all show as selected and would also share one test tag.
                operators.forEach { operator ->
                    OperatorCard(
                        operator = operator,
                        selected = operator.offerId == selectedId,
                        strings = strings,
                        onClick = { onSelect(operator.offerId) },
                    )
                }
            }
        }
    }
}

/** ds: an operator card — logo tile, name + selected pill, price line, facts line. */
@Composable
private fun OperatorCard(
    operator: TourOperator,
    selected: Boolean,
    strings: Strings,
    onClick: () -> Unit,
) {
    // One shape is shared by the clip, background and border so the three outlines line up
    // exactly.
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    // Modifier order matters here: the clip comes before clickable so the ripple stays inside the
    // rounded corners, and padding comes last so the inner spacing is still part of the tappable
    // area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BkColor.card, shape)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) BkColor.azure else BkColor.line,
                shape = shape,
            )
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                // The explicit this is needed because the selected parameter shadows the semantics
                // property. With mergeDescendants, a screen reader announces the whole card as one
                // selectable button.
                this.selected = selected
                role = Role.Button
            }
            .testTag("tourOperators.card.${operator.offerId}")
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // ds: the operator logo tile.
        RemoteImage(
            url = operator.image,
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(12.dp)),
            placeholder = Icons.Outlined.DirectionsBoat,
        )
        // With weight(1f), this column takes whatever width is left after the 72dp logo and the
        // 12dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The weight lets a long provider name wrap within the space that remains, rather
                // than pushing the pill out of the row.
                Text(
                    text = operator.providerName,
                    style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.weight(1f),
                )
                // The pill appears only together with the 2dp azure border, so both selection cues
                // always agree.
                if (selected) {
                    Box(
                        modifier = Modifier
                            .background(BkColor.azure.copy(alpha = 0.10f), RoundedCornerShape(50))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    ) {
                        Text(
                            text = stringResource(R.string.tours_offers_selected),
                            style = TextStyle(color = BkColor.azure2, fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }
            Text(
                text = TourOperatorsPresentation.priceLine(operator, strings),
                style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            )
            // An empty facts string emits no Text at all, which also avoids an extra 4dp gap under
            // the price line.
            TourOperatorsPresentation.factsLine(operator, strings)
                .takeIf { it.isNotEmpty() }
                ?.let { facts ->
                    Text(
                        text = facts,
                        style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
                    )
                }
        }
    }
}
