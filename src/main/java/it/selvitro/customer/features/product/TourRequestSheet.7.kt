/*
 * Renders the optional-extras part of a tour request as a list of checkbox-style rows, one for
 * each entry of model.extras, followed by a fixed note. The rows hold no state of their own: each
 * one works out whether it is selected from whether the extra's key is in model.extraIds, and
 * passes clicks to toggleExtra with the model and the extra. The price on each row is extra.total
 * for the model's seat count, formatted by Money.eur in the language from strings.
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
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.format.Money

/**
 * Every difference in how a selected and an unselected row look comes from the single `on` flag
 * worked out for each extra.
 */
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
internal fun ExtrasBlock(model: TourRequestModel, strings: Strings) {
    Column(verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s)) {
        Label(stringResource(R.string.tours_extras_label))
        // Rows follow the order of model.extras; an empty list leaves only the label and the note
        // at the bottom.
        model.extras.forEach { extra ->
            val on = extra.key in model.extraIds
            // Clip, background and border all use this one shape, so the ripple added by clickable
            // and the outline stay inside the same rounded corners.
            val shape = RoundedCornerShape(BkCustomer.Radius.card)
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(BkColor.card, shape)
                        .border(if (on) 2.dp else 1.dp, if (on) BkColor.ink else BkColor.line, shape)
                        .clickable(role = Role.Checkbox) { toggleExtra(model, extra) }
                        .semantics(mergeDescendants = true) {
                            // The merged semantics describe the whole row, with its name,
                            // description and price, as one checkbox carrying its selected state,
                            // so accessibility services announce it as a single control.
                            this.selected = on
                            this.role = Role.Checkbox
                        }.testTag("tourRequest.extra.${extra.id}")
                        .padding(horizontal = BkCustomer.Spacing.m, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This Box draws the checkbox itself: ink-filled with a white check when selected,
                // card-coloured with a faint outline when not. Because the row aligns its children
                // to the top, the 2dp top padding moves the box down next to the first line of the
                // name.
                Box(
                    modifier =
                        Modifier
                            .padding(top = 2.dp)
                            .size(20.dp)
                            .background(
                                if (on) BkColor.ink else BkColor.card,
                                RoundedCornerShape(5.dp),
                            ).border(
                                1.5.dp,
                                if (on) BkColor.ink else BkColor.faint,
                                RoundedCornerShape(5.dp),
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has no content description because the row's semantics already
                    // report whether it is selected.
                    if (on) {
                        Icon(
                            Icons.Outlined.Check,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(14.dp),
                        )
                    }
                }
                // weight(1f) gives the name and description all the width that is left, which
                // pushes the price column to the trailing edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        extra.name,
                        style =
                            TextStyle(
                                color = BkColor.ink,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            ),
                    )
                    val description = extra.description
                    // Null, empty and whitespace-only descriptions are skipped, so they never
                    // leave an empty text line.
                    if (!description.isNullOrBlank()) {
                        Text(
                            description,
                            style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
                        )
                    }
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // The amount is extra.total(model.seats), so it changes with the seat count in
                    // the model; the "tnum" feature uses tabular digits so prices line up from row
                    // to row.
                    Text(
                        Money.eur(extra.total(model.seats), strings.language),
                        style =
                            TextStyle(
                                color = BkColor.ink,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                fontFeatureSettings = "tnum",
                            ),
                    )
                    // extra.perPerson picks the unit label; the per-person case uses the
                    // tours_offers_per_person string.
                    Text(
                        stringResource(
                            if (extra.perPerson) {
                                R.string.tours_offers_per_person
                            } else {
                                R.string.tours_extras_per_booking
                            },
                        ),
                        style = TextStyle(color = BkColor.muted, fontSize = 11.sp),
                    )
                }
            }
        }
        // The note is shown once below all the rows, even when there are no extras.
        Text(
            stringResource(R.string.tours_extras_note),
            style = TextStyle(color = BkColor.muted, fontSize = 12.sp),
        )
    }
}
