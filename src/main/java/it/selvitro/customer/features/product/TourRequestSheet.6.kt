/*
 * Renders a label and then a row of equal-width cards, one for each vehicle offered by the
 * operator chosen in the model. Each card shows its presentation text and its price. The model is
 * the only state the block uses: it reads ncc, op and vehicle to build and mark the cards, and it
 * writes back only through pickVehicle when a card is tapped.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.format.Money

// Selectable vehicle cards of the chosen NCC operator, each with its price per car.
@Composable
fun VehicleBlock(
    model: TourRequestModel,
    strings: Strings,
) = Column(
    verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
    horizontalAlignment = Alignment.Start,
) {
    Label(stringResource(R.string.tours_ncc_vehicle_label))
    // IntrinsicSize.Max on the row, together with fillMaxHeight on each card, gives every card the
    // height of the tallest one, so a vehicle name that wraps to two lines stretches its
    // neighbours too.
    Row(
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
        verticalAlignment = Alignment.Top,
        modifier = Modifier.height(IntrinsicSize.Max),
    ) {
        // When no operator is chosen, because ncc or op is null, the list is empty and only the
        // label and an empty row are shown. Cards follow the order of sortedVehicles.
        val vehicles = model.ncc?.op?.sortedVehicles ?: emptyList()
        vehicles.forEach { v ->
            val selected = v.offerId == model.vehicle?.offerId
            // weight(1f) splits the width evenly, so three vehicles get a third each. Clip comes
            // before clickable to keep the ripple inside the rounded corners. Padding comes last,
            // so the whole padded card is tappable. Each test tag carries v.vehicle.
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(2.dp),
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(BkCustomer.Radius.card))
                        .background(BkColor.card, RoundedCornerShape(BkCustomer.Radius.card))
                        .border(
                            width = if (selected) 2.dp else 1.dp,
                            color = if (selected) BkColor.ink else BkColor.line,
                            shape = RoundedCornerShape(BkCustomer.Radius.card),
                        ).clickable(role = Role.Button) { model.pickVehicle(v) }
                        .semantics(mergeDescendants = true) {
                            // With mergeDescendants, a screen reader announces the name, price and
                            // per-car text as one button, together with its selected state.
                            this.selected = selected
                            this.role = Role.Button
                        }.testTag("tourRequest.vehicle.${v.vehicle}")
                        .padding(horizontal = BkCustomer.Spacing.m, vertical = 12.dp),
            ) {
                Text(
                    text = TourNccPresentation.vehicle(v, strings),
                    style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // The "tnum" feature gives tabular digits, so prices line up from card to
                    // card.
                    Text(
                        text = Money.eur(v.price, strings.language),
                        style =
                            TextStyle(
                                color = BkColor.ink,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                fontFeatureSettings = "tnum",
                            ),
                    )
                    // Bottom alignment in the row sets this smaller suffix on the same baseline
                    // area as the larger price.
                    Text(
                        text = stringResource(R.string.tours_ncc_per_car),
                        style = TextStyle(color = BkColor.muted, fontSize = 12.sp),
                    )
                }
            }
        }
    }
}
