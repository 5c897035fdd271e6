/*
 * Draws one product card as a rounded, bordered row whose height comes from its text column, with
 * the card's remote image drawn over a left strip. Each optional line comes from a BoatCardText
 * helper and is shown only when that helper returns non-null. The title line is always present.
 * The column is composed before the photo box, so the image is drawn on top of the padding the
 * column leaves empty on the left, never over the text.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sailing
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.RemoteImage
import it.selvitro.customer.design.rememberStrings

/**
 * Used both as the image width and inside the column's start padding, so the text always clears
 * the photo: 112 + 12 gives a 124 dp start inset.
 */
private val PhotoWidth = 112.dp
/**
 * Keeps the row, and so the photo, a usable height even when only the title line is shown.
 */
private val RowMinHeight = 96.dp

/**
 * Text-first inset boat row: card fill, 1 dp line border, clipped to the card radius.
 *
 * The photo sits in an overlay [Box] on the left side, so the text column's natural height
 * sets the row height and every text line, including the optional meta line, is laid out.
 *
 * The whole row is one accessibility element ([semantics] `mergeDescendants = true`).
 */
@Composable
fun PrivateBoatRow(
    card: ProductCard,
    modifier: Modifier = Modifier,
) {
    val strings = rememberStrings()
    val shape = RoundedCornerShape(BkCustomer.Radius.card)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .semantics(mergeDescendants = true) {},
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = RowMinHeight)
                .padding(start = PhotoWidth + 12.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = card.title,
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            // Built from the subtitle and the operator name; a null result drops the line
            // entirely.
            BoatCardText.subtitle(card.subtitle, card.operatorName)?.let {
                Text(
                    text = it,
                    style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
                )
            }
            BoatCardText.price(strings, card.priceFrom)?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = 4.dp),
                    style = TextStyle(
                        color = BkColor.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
            BoatCardText.meta(strings, card.routesCount, card.maxGuests)?.let {
                Text(
                    text = it,
                    style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
                )
            }
        }

        // matchParentSize takes the size the column already gave the outer Box, so the image fills
        // the row height without changing it.
        Box(modifier = Modifier.matchParentSize()) {
            RemoteImage(
                url = card.imageUrl,
                modifier = Modifier
                    .width(PhotoWidth)
                    .fillMaxHeight(),
                placeholder = Icons.Outlined.Sailing,
            )
        }
    }
}
