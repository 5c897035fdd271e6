/*
 * Renders the explore screen's cards as Compose composables: product, nearby rental, transfer
 * route, boat route and deal. The first four share ExploreCard, a bordered rounded column. Each
 * fills it top-down with a wide image, a title with no line cap, and a price, place or route line
 * pushed inward by the shared text inset. DealCardView builds its own horizontal layout instead:
 * text sits in a padded column and the image is laid over a strip reserved on the left. All
 * visible text comes from rememberStrings, and deal times are computed against a caller-supplied
 * instant.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Sailing
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.WbTwilight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.BoatRouteSummary
import it.selvitro.customer.api.DealCard
import it.selvitro.customer.api.DealStatus
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.TransferRouteCard
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkPriceLine
import it.selvitro.customer.design.BkPriceText
import it.selvitro.customer.design.BkRatingLabel
import it.selvitro.customer.design.BkStatusPill
import it.selvitro.customer.design.FitText
import it.selvitro.customer.design.PillTone
import it.selvitro.customer.design.PriceLine
import it.selvitro.customer.design.RemoteImage
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.format.DealCountdown
import it.selvitro.customer.format.DealTime
import it.selvitro.customer.format.Money

import java.time.Instant

/**
 * One title style shared by every card so headings match. Each title passes it to FitText with
 * maxLines of Int.MAX_VALUE, so titles are never cut to a fixed line count.
 */
private val cardTitleStyle = TextStyle(color = BkColor.ink, fontSize = BkCustomer.Type.cardTitle, fontWeight = FontWeight.Bold)

/**
 * Applied only to text rows, so text sits further in than the image, which spans the card's full
 * padded width.
 */
private val textInset = Modifier.padding(horizontal = ExploreCardMetrics.textInset)
/**
 * Images fill the width at a 1.7:1 ratio, so 170 dp of width gives a 100 dp tall image. Clipping
 * comes after sizing, so the rounded corners follow the final bounds.
 */
private val cardImage = Modifier.fillMaxWidth().aspectRatio(1.7f).clip(RoundedCornerShape(BkCustomer.Radius.tile))

/**
 * Frame shared by the column cards. The column fills whatever height the parent allows. Padding is
 * applied after background and border, so the frame also covers the padded area. The extra bottom
 * padding equals the text inset. mergeDescendants makes accessibility services read the whole card
 * as one item. Children are spaced 5 dp apart.
 */
@Composable
private fun ExploreCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .padding(ExploreCardMetrics.padding)
            .padding(bottom = ExploreCardMetrics.textInset)
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(5.dp),
        content = content,
    )
}

@Composable
fun ProductCardView(
    card: ProductCard,
    modifier: Modifier = Modifier,
) = ExploreCard(modifier) {
    RemoteImage(card.imageUrl, cardImage)
    FitText(
        text = AnnotatedString(card.title),
        style = cardTitleStyle,
        modifier = textInset.padding(top = 2.dp),
        maxLines = Int.MAX_VALUE,
    )
    // The price and rating lines get the same inset as the title and are handed the card's type
    // sizes, so all text rows line up.
    BkPriceLine(card, textInset, BkCustomer.Type.price)
    BkRatingLabel(card.rating, card.reviewCount, textInset, BkCustomer.Type.rating)
}

/**
 * Product card variant with a place line under the title. The line appears only when placeName is
 * non-null. When minutes is present it wins over the ferry label, so the ferry text shows only
 * when minutes is null and ferry is true.
 */
@Composable
fun RentalNearCardView(
    card: ProductCard,
    placeName: String?,
    minutes: Int?,
    modifier: Modifier = Modifier,
    ferry: Boolean = false,
) {
    val strings = rememberStrings()
    ExploreCard(modifier) {
        RemoteImage(card.imageUrl, cardImage)
        FitText(
            text = AnnotatedString(card.title),
            style = cardTitleStyle,
            modifier = textInset.padding(top = 2.dp),
            maxLines = Int.MAX_VALUE,
        )
        // The whole place line is skipped when placeName is null, even if minutes or ferry are
        // set.
        placeName?.let { place ->
            Text(
                text = buildAnnotatedString {
                    append("📍 ")
                    append(place)
                    minutes?.let {
                        append(" · ")
                        withStyle(SpanStyle(color = BkColor.azure2, fontWeight = FontWeight.SemiBold)) {
                            // Spaces in the formatted minutes phrase become non-breaking spaces,
                            // so the phrase never wraps between its words.
                            append(strings.get(R.string.nearby_minutes, it).replace(' ', '\u00A0'))
                        }
                    } ?: run {
                        if (ferry) {
                            append(" · ")
                            withStyle(SpanStyle(color = BkColor.azure2, fontWeight = FontWeight.SemiBold)) {
                                append(strings.get(R.string.rentalnear_ferry))
                            }
                        }
                    }
                },
                modifier = textInset,
                style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
            )
        }
        BkPriceLine(card, textInset, BkCustomer.Type.price)
    }
}

/**
 * Card for a transfer route. A car icon replaces a missing image, the title joins the two place
 * names with an arrow, an optional per-car price follows, and a fixed private-transfer caption is
 * capped at two lines.
 */
@Composable
fun TransferRouteCardView(
    route: TransferRouteCard,
    modifier: Modifier = Modifier,
) {
    val strings = rememberStrings()
    ExploreCard(modifier) {
        RemoteImage(route.imageUrl, cardImage, placeholder = Icons.Outlined.DirectionsCar, placeholderTint = BkColor.azure)
        // The non-breaking space before the arrow keeps it attached to the origin name, so a
        // wrapped title can only break after the arrow.
        FitText(
            text = AnnotatedString("${route.fromName}\u00A0→ ${route.toName}"),
            style = cardTitleStyle,
            modifier = textInset.padding(top = 2.dp),
            maxLines = Int.MAX_VALUE,
        )
        // No price line is drawn when priceFrom is null; the caption below still shows.
        route.priceFrom?.let {
            BkPriceText(
                parts = PriceLine.parts(it, unitLabel = strings.get(R.string.common_per_car), strings = strings),
                modifier = textInset,
                size = BkCustomer.Type.price,
            )
        }
        FitText(
            text = AnnotatedString(strings.get(R.string.explore_private_transfer)),
            style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
            modifier = textInset,
            maxLines = 2,
        )
    }
}

/**
 * A route with no destination is treated as a sunset trip: it gets the twilight fallback icon and
 * the sunset title string. Routes with a destination use the sailing icon and the destination's
 * name.
 */
@Composable
fun BoatRouteCardView(
    route: BoatRouteSummary,
    modifier: Modifier = Modifier,
) {
    val strings = rememberStrings()
    ExploreCard(modifier) {
        RemoteImage(
            url = route.image,
            modifier = cardImage,
            placeholder = if (route.destination == null) Icons.Outlined.WbTwilight else Icons.Outlined.Sailing,
        )
        FitText(
            text = AnnotatedString(route.destination?.name ?: strings.get(R.string.boat_route_sunset)),
            style = cardTitleStyle,
            modifier = textInset.padding(top = 2.dp),
            maxLines = Int.MAX_VALUE,
        )
        // BoatCardText.routeLine receives the raw price and boat count and formats them together
        // into one muted line.
        Text(
            text = BoatCardText.routeLine(strings, route.fromPrice, route.boatsCount),
            modifier = textInset,
            style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
        )
    }
}

/**
 * Horizontal deal card with the image on the left and text on the right. The time defaults to the
 * current instant but can be passed in, so several cards can share one time. It drives both the
 * expiry check and the slot label.
 */
@Composable
fun DealCardView(
    deal: DealCard,
    now: Instant = Instant.now(),
    modifier: Modifier = Modifier,
) {
    val strings = rememberStrings()
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    // A deal counts as expired either by its status or when DealCountdown.label returns null for
    // its end time at now. Either case adds the expired pill at the bottom of the text column.
    val isExpired = deal.status == DealStatus.EXPIRED || DealCountdown.label(deal.endsAt, now) == null
    // The Box takes its size from the text column. The image is a second child drawn over the
    // reserved left strip.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .padding(ExploreCardMetrics.padding)
            .semantics(mergeDescendants = true) {},
    ) {
        // The 116 dp in the start padding must match the image width set below. Changing one
        // without the other makes the text overlap the image or leaves a gap. The column is at
        // least 96 dp tall and centres its rows vertically.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 96.dp)
                .padding(
                    // leave room for the image drawn on the left
                    start = 116.dp + BkCustomer.Spacing.m,
                    top = 6.dp,
                    end = ExploreCardMetrics.textInset,
                    bottom = 6.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        ) {
            // At a font scale of 1.3 or more the title has no line cap; below that it is limited
            // to two lines. For example, scale 1.0 gives at most 2 lines, while 1.3 gives no
            // limit.
            FitText(
                text = AnnotatedString(deal.title),
                style = cardTitleStyle,
                maxLines = if (LocalDensity.current.fontScale >= 1.3f) Int.MAX_VALUE else 2,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Schedule, null, Modifier.size(15.dp), tint = BkCustomer.Colors.amberText)
                Text(
                    text = DealTime.label(deal.slotAt, now, strings),
                    style = TextStyle(color = BkCustomer.Colors.amberText, fontSize = 14.sp),
                )
            }
            // The price text takes the remaining width through weight, so the discount badge keeps
            // its natural size at the right.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                Text(
                    text = buildAnnotatedString {
                        withStyle(SpanStyle(color = BkCustomer.Colors.amberText, fontSize = 22.sp, fontWeight = FontWeight.Bold)) {
                            append(Money.eur(deal.dealPrice, strings.language))
                        }
                        withStyle(SpanStyle(color = BkColor.muted, fontSize = 13.sp)) {
                            append(" ${strings.get(R.string.explore_instead_of)} ")
                        }
                        withStyle(SpanStyle(color = BkColor.muted, fontSize = 13.sp, textDecoration = TextDecoration.LineThrough)) {
                            // Non-breaking spaces keep the struck-through original price on one
                            // line.
                            append(Money.eur(deal.originalPrice, strings.language).replace(' ', '\u00A0'))
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
                Box(
                    Modifier
                        .background(BkColor.amber, CircleShape)
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                ) {
                    // The badge shows discountPercent exactly as given, so 30 becomes "-30%", and
                    // it is kept to one line without wrapping.
                    Text(
                        text = "-${deal.discountPercent}%",
                        style = TextStyle(color = BkCustomer.Colors.amberInk, fontSize = 14.sp, fontWeight = FontWeight.Bold),
                        maxLines = 1,
                        softWrap = false,
                    )
                }
            }
            if (isExpired) {
                BkStatusPill(strings.get(R.string.explore_deal_expired), tone = PillTone.Neutral, icon = Icons.Outlined.Close)
            }
        }
        // matchParentSize gives this Box the size the text column set for the outer Box without
        // taking part in measuring it. The image's fillMaxHeight therefore spans the card's
        // content height instead of driving it.
        Box(Modifier.matchParentSize()) {
            RemoteImage(
                deal.imageUrl,
                Modifier
                    .width(116.dp).fillMaxHeight()
                    .clip(RoundedCornerShape(BkCustomer.Radius.tile)),
            )
        }
    }
}
