/*
 * Builds the experience-offer picker on a product page from one ExperienceChoice: a mode toggle,
 * or a fixed note when there is only one mode, then one card per visible offer. Clicking a card
 * writes straight into choice, setting mode on mode cards and selectedId on offer cards. Each card
 * works out its highlighted look by comparing itself with choice every time it composes. Offer
 * prices are built for the current choice.mode, so the selected mode decides which prices every
 * offer card shows.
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
import androidx.compose.foundation.layout.fillMaxWidth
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
import it.selvitro.customer.api.ExperienceChoice
import it.selvitro.customer.api.ExperienceMode
import it.selvitro.customer.api.ExperienceOffer
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.rememberStrings

/**
 * Offers rail: the mode toggle (hidden when the item offers a single mode)
 * followed by the operators' offer cards. Picking a card selects that offer.
 */
@Composable
fun ExperienceOffersSection(choice: ExperienceChoice) {
    // Strings are fetched once here and handed to every OfferCard for price formatting, so the
    // cards do not each look them up.
    val s = rememberStrings()
    Column(modifier = Modifier.testTag("experience.section")) {
        ProductSection(stringResource(R.string.tours_exp_heading)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = BkCustomer.Spacing.page),
                verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
            ) {
                // Mode toggle — only when the item offers more than one mode.
                if (choice.modes.size > 1) {
                    // IntrinsicSize.Min on the row, with fillMaxHeight on each card, makes all
                    // mode cards as tall as the tallest one, and weight(1f) splits the width
                    // equally. With two modes, each card gets half the row minus one spacing. When
                    // modes has one entry or none, the else branch shows a note picked from
                    // choice.mode instead, and any mode other than SHARED reads as private.
                    Row(
                        modifier = Modifier.height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cards appear in the order of choice.modes.
                        for (m in choice.modes) {
                            ModeCard(
                                choice = choice,
                                mode = m,
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                            )
                        }
                    }
                } else {
                    // Single-mode item: show what it offers so there's no guessing.
                    Text(
                        text = stringResource(
                            if (choice.mode == ExperienceMode.SHARED) R.string.tours_exp_only_shared
                            else R.string.tours_exp_only_private,
                        ),
                        modifier = Modifier.testTag("experience.singleMode"),
                        style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
                    )
                }

                // The label is uppercased in code, so the string resource itself can stay in
                // normal case.
                Text(
                    text = stringResource(R.string.tours_exp_operators).uppercase(),
                    modifier = Modifier.padding(top = 4.dp),
                    style = TextStyle(
                        color = BkColor.muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )

                // Only offers in choice.visible get a card. If that list is empty, the section
                // shows just the toggle and this label.
                for (offer in choice.visible) {
                    OfferCard(choice, offer, s)
                }
            }
        }
    }
}

/**
 * One tappable mode option. Tapping it assigns its mode to choice.mode, and it is highlighted when
 * it equals that mode.
 */
@Composable
private fun ModeCard(choice: ExperienceChoice, mode: ExperienceMode, modifier: Modifier) {
    val selected = (mode == choice.mode)
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    // The clip comes before clickable so the touch ripple stays inside the rounded corners.
    // Padding comes after clickable, so the whole card, padding included, takes taps. When
    // selected, the border grows from 1dp to 2dp and switches to the ink colour.
    Column(
        modifier = modifier
            .clip(shape)
            .background(BkColor.card, shape)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) BkColor.ink else BkColor.line,
                shape = shape,
            )
            .clickable { choice.mode = mode }
            .semantics(mergeDescendants = false) {
                // With the RadioButton role and selected state, accessibility services announce
                // each mode card as one choice among the mode options. Its texts stay as separate
                // nodes because descendants are not merged.
                role = Role.RadioButton
                this.selected = selected
            }
            .padding(12.dp)
            .testTag("experience.mode.${mode.wire}"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Any mode that is not SHARED gets the private title and subtitle.
        Text(
            text = stringResource(
                if (mode == ExperienceMode.SHARED) R.string.tours_exp_shared else R.string.tours_exp_private,
            ),
            style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold),
        )
        Text(
            text = stringResource(
                if (mode == ExperienceMode.SHARED) R.string.tours_exp_shared_sub else R.string.tours_exp_private_sub,
            ),
            style = TextStyle(color = BkColor.muted, fontSize = 12.sp),
        )
    }
}

/**
 * One operator offer. Tapping it stores the offer's id in choice.selectedId.
 */
@Composable
private fun OfferCard(choice: ExperienceChoice, offer: ExperienceOffer, s: Strings) {
    // The highlight is judged against choice.offer, not selectedId, so the card that shows as
    // selected is whichever offer choice resolves from its state.
    val selected = offer.id == choice.offer?.id
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    // Same modifier order as ModeCard. The selected outline uses azure, and unlike mode cards no
    // role is set.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BkColor.card, shape)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) BkColor.azure else BkColor.line,
                shape = shape,
            )
            .clickable { choice.selectedId = offer.id }
            .semantics(mergeDescendants = false) { this.selected = selected }
            .padding(12.dp)
            .testTag("experience.offer.${offer.id}"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the operator name take all free width, which pushes the badge to the
            // end of the row.
            Text(
                text = offer.operatorName,
                modifier = Modifier.weight(1f),
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            // The badge shows only on the selected card. RoundedCornerShape(50) rounds the corners
            // by 50 percent, giving a pill shape.
            if (selected) {
                Text(
                    text = stringResource(R.string.tours_offers_selected),
                    modifier = Modifier
                        .background(BkColor.azure.copy(alpha = 0.10f), RoundedCornerShape(50))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    style = TextStyle(
                        color = BkColor.azure2,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
        }
        // Price lines for this offer in the chosen mode.
        for (line in ExperiencePresentation.priceLines(
            offer = offer,
            mode = choice.mode,
            strings = s,
            privateAvailable = choice.modes.contains(ExperienceMode.PRIVATE),
        )) {
            // Each line comes from ExperiencePresentation.priceLines for the current choice.mode.
            // privateAvailable is true whenever PRIVATE is among the item's modes, even when the toggle
            // row is hidden, so a private-only item also passes true.
            Text(
                text = line,
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}
