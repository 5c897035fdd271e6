/*
 * Renders one deal as a tappable list card. The card switches between an active look and a greyed
 * expired look, and between a side-by-side layout and a stacked layout for large font scales.
 * DealListCard picks both modes once and passes the expired flag, the large-text flag and the
 * current instant down to the private detail composables. ActiveDetails shows the slot time, price
 * row, countdown and seats left. ExpiredDetails shows the date, an expired tag and an optional
 * ask-next-date button. The tap target on the card and that button never compete, because the card
 * drops its own click when the button is present.
 */
package it.selvitro.customer.features.deals

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.DealCard
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.CalendarGlyph
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.FitText
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.design.RemoteImage
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.format.DateLabels
import it.selvitro.customer.format.DealCountdown
import it.selvitro.customer.format.DealTime
import it.selvitro.customer.format.Money

import java.time.Instant
import java.util.Locale

/**
 * One shared Paint whose colour matrix has zero saturation, so any layer drawn through it comes
 * out in greys; grayscale() reuses it instead of allocating a new Paint per draw.
 */
private val grayscalePaint = Paint().apply { colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }) }
/**
 * Shared by both price rows so the deal price looks the same whichever layout is chosen.
 */
private val priceStyle = TextStyle(color = BkCustomer.Colors.amberText, fontSize = 28.sp, fontWeight = FontWeight.Bold)

/**
 * Converts a text size to dp through the current density and font scale, so icons placed next to
 * text grow with it; at font scale 1.0, 15.sp gives 15.dp.
 */
@Composable
private fun textSized(size: TextUnit): Dp = with(LocalDensity.current) { size.toDp() }

/**
 * When on, the content is drawn into an offscreen layer, and restore() composites it back through
 * grayscalePaint, so the whole image is desaturated and not just one draw call; saveLayer and
 * restore must stay paired around drawContent. The result is also dimmed to 70% alpha. When off,
 * the receiver is returned untouched.
 */
private fun Modifier.grayscale(on: Boolean): Modifier = if (on) drawWithContent {
    drawContext.canvas.run {
        saveLayer(Rect(Offset.Zero, size), grayscalePaint)
        drawContent()
        restore()
    }
}.alpha(0.7f) else this

/**
 * The image URL defaults to the deal's own image but can be overridden by the caller; null
 * callbacks mean no card click and no ask-next-date button.
 */
@Composable
fun DealListCard(
    deal: DealCard,
    now: Instant,
    modifier: Modifier = Modifier,
    onAskNextDate: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    image: String? = deal.imageUrl,
) {
    val expired = DealsList.isExpired(deal, now)
    // A font scale of 1.3 or more switches to the stacked layout; 1.29 still uses the side-by-side
    // one.
    val largeText = LocalDensity.current.fontScale >= 1.3f
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    // An expired deal with an ask-next-date callback gets no card-level click, so the button
    // inside is the only action. Otherwise onClick makes the whole card a button. Without onClick,
    // the card only merges its children so accessibility reads it as one item.
    val tapClick: Modifier = when {
        expired && onAskNextDate != null -> Modifier
        onClick != null -> Modifier.clickable(role = Role.Button, onClick = onClick)
        else -> Modifier.semantics(mergeDescendants = true) {}
    }
    // The click modifier sits after clip and border but before padding, so the ripple and touch
    // area cover the full rounded card, including the 10.dp inset.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (expired) BkColor.screen else BkColor.card, shape)
            .border(
                1.dp,
                if (expired) BkColor.line.copy(alpha = BkColor.line.alpha * 0.6f) else BkColor.line,
                shape,
            )
            .then(tapClick)
            .padding(10.dp)
            .testTag("deal.card"),
    ) {
        // Large text: the image spans the full width above the details at a fixed height, so the
        // text gets the full card width to wrap in.
        if (largeText) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                RemoteImage(
                    url = image,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(DealListMetrics.largeImageHeight)
                        .clip(RoundedCornerShape(BkCustomer.Radius.tile))
                        .grayscale(expired),
                    placeholder = DealKindLabel.icon(DealsList.kind(deal)),
                )
                // Horizontal and vertical padding are applied as two steps, giving 4.dp sides and
                // 6.dp top and bottom inside the 12.dp-spaced outer column.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp).padding(vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    DealKindLabel(DealsList.kind(deal))
                    if (expired) ExpiredDetails(deal, largeText, onAskNextDate) else ActiveDetails(deal, now, largeText)
                }
            }
        } else {
            // The text column alone decides the card height, at least imageMinHeight. Its start
            // padding reserves imageWidth plus gap for the image drawn in the overlay below.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = DealListMetrics.imageMinHeight)
                    .padding(start = DealListMetrics.imageWidth + DealListMetrics.gap, top = 6.dp, end = 2.dp, bottom = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                DealKindLabel(DealsList.kind(deal))
                if (expired) ExpiredDetails(deal, largeText, onAskNextDate) else ActiveDetails(deal, now, largeText)
            }
            // matchParentSize takes the size the Box already got from the column without adding to
            // it, so the image's fillMaxHeight stretches to the text's height.
            Box(Modifier.matchParentSize()) {
                RemoteImage(
                    url = image,
                    modifier = Modifier
                        .width(DealListMetrics.imageWidth)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(BkCustomer.Radius.tile))
                        .grayscale(expired),
                    placeholder = DealKindLabel.icon(DealsList.kind(deal)),
                )
            }
        }
    }
}

@Composable
private fun ActiveDetails(deal: DealCard, now: Instant, large: Boolean) {
    // Supplies the language and localized strings used by the time label, price formatting and
    // countdown text below.
    val strings = rememberStrings()
    Text(
        text = deal.title,
        maxLines = if (large) Int.MAX_VALUE else 2,
        style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold),
    )
    // listLabel returns an icon kind together with the text, so the glyph and the wording always
    // come from the same decision.
    val (icon, label) = DealTime.listLabel(deal.slotAt, now, strings)
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only CALENDAR gets the custom calendar glyph; every other icon value falls back to the
        // clock icon.
        if (icon == DealTime.Icon.CALENDAR) {
            CalendarGlyph(BkColor.amber, Modifier.size(textSized(15.sp)))
        } else {
            Icon(Icons.Outlined.Schedule, null, Modifier.size(textSized(15.sp)), tint = BkCustomer.Colors.amberText)
        }
        Text(label, style = TextStyle(color = BkCustomer.Colors.amberText, fontSize = 13.sp))
    }
    BkSeparator(Modifier.padding(vertical = 2.dp))
    // Both rows receive the same language and "instead of" text; only the arrangement differs with
    // the large-text flag.
    if (large) PriceRowStacked(deal, strings.language, strings.get(R.string.explore_instead_of)) else PriceRowLarge(deal, strings.language, strings.get(R.string.explore_instead_of))
    // A null countdown label hides the pill entirely; otherwise the label is formatted into the
    // "ends in" string.
    DealCountdown.label(deal.endsAt, now)?.let { CountdownPill(strings.get(R.string.explore_deal_ends_in, it), large) }
    // No seat count means no line. strings.count chooses between the singular and plural resources
    // by the number, for example 1 seat against 3 seats.
    deal.seatsLeft?.let { seats ->
        Text(
            strings.count(seats, R.string.explore_deal_seats_left_one, R.string.explore_deal_seats_left),
            style = TextStyle(color = BkCustomer.Colors.amberText, fontSize = 13.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * Price, struck-through original price and discount tag share one line. FitText with minScale 0.7f
 * is used so long amounts are given room to shrink instead of wrapping.
 */
@Composable
private fun PriceRowLarge(deal: DealCard, language: String, insteadOf: String) {
    Row(
        modifier = Modifier.fillMaxWidth().testTag("deal.price"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FitText(text = AnnotatedString(Money.eur(deal.dealPrice, language)), style = priceStyle, minScale = 0.7f)
        // Weight 1f gives this column whatever width remains after the price and the tag are
        // measured, so the tag stays at the end of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            FitText(AnnotatedString(insteadOf), style = TextStyle(color = BkColor.muted, fontSize = 11.sp))
            FitText(
                AnnotatedString(Money.eur(deal.originalPrice, language)),
                style = TextStyle(color = BkColor.muted, fontSize = 12.sp, textDecoration = TextDecoration.LineThrough),
            )
        }
        // The percent is shown as given with a leading minus, for example 30 becomes "-30%".
        DiscountTag("-${deal.discountPercent}%")
    }
}

/**
 * For large text the price and tag share the first line, and the original price moves to its own
 * wrapping line below.
 */
@Composable
private fun PriceRowStacked(deal: DealCard, language: String, insteadOf: String) {
    Column(
        modifier = Modifier.fillMaxWidth().testTag("deal.price"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(Money.eur(deal.dealPrice, language), style = priceStyle)
            DiscountTag("-${deal.discountPercent}%")
        }
        Text(
            text = buildAnnotatedString {
                // The trailing space separates the label from the struck-through amount, so only
                // the amount carries the strike.
                append("$insteadOf ")
                withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                    // Non-breaking space keeps the amount and currency together
                    append(Money.eur(deal.originalPrice, language).replace(' ', '\u00A0'))
                }
            },
            style = TextStyle(color = BkColor.muted, fontSize = 12.sp),
        )
    }
}

@Composable
private fun DiscountTag(text: String) = SolidTag(text, BkColor.amber, BkColor.amberInk, 13)

@Composable
private fun SolidTag(text: String, fill: Color, foreground: Color, sizeSp: Int) {
    // softWrap false with maxLines 1 keeps the tag on a single line at its natural width.
    Box(Modifier.background(fill, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp)) {
        Text(
            text,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(color = foreground, fontSize = sizeSp.sp, fontWeight = FontWeight.Bold),
        )
    }
}

@Composable
private fun CountdownPill(text: String, large: Boolean) {
    // Large text gets 10.dp corners because wrapped text would look odd inside fully round
    // CircleShape ends.
    val shape = if (large) RoundedCornerShape(10.dp) else CircleShape
    Row(
        modifier = Modifier
            .clip(shape)
            .background(BkColor.card, shape)
            .border(1.5.dp, BkCustomer.Colors.amberText, shape)
            .padding(horizontal = 10.dp, vertical = 5.dp)
            .semantics(mergeDescendants = true) {}
            .testTag("deal.countdown"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Schedule, null, Modifier.size(textSized(13.sp)), tint = BkCustomer.Colors.amberText)
        val style = TextStyle(color = BkCustomer.Colors.amberText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // With large text the countdown wraps as plain Text. Otherwise FitText takes the row's
        // remaining width after the icon and is given minScale 0.7f.
        if (large) Text(text, style = style) else FitText(text = AnnotatedString(text), style = style, minScale = 0.7f, modifier = Modifier.weight(1f))
    }
}

/**
 * Replaces the time, price and countdown with the slot date, an expired tag and an optional
 * button, all in muted colours.
 */
@Composable
private fun ExpiredDetails(deal: DealCard, large: Boolean, onAskNextDate: (() -> Unit)?) {
    val strings = rememberStrings()
    val style = TextStyle(color = BkColor.muted, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(deal.title, maxLines = if (large) Int.MAX_VALUE else 2, style = style)
        // Shows the weekday and date of slotAt in the user's language, where active cards show a
        // relative time label.
        Text(DateLabels.weekdayDayMonth(deal.slotAt, strings.language), style = style)
    }
    SolidTag(strings.get(R.string.explore_deal_expired), BkColor.muted, Color.White, 12)
    BkSeparator(Modifier.padding(vertical = 4.dp))
    // The button exists only when a callback is passed, which is the same case in which
    // DealListCard removes the card-level click.
    onAskNextDate?.let {
        BkIconButton(
            text = strings.get(R.string.explore_ask_next_date),
            look = IconButtonLook.Outline(BkColor.muted, BkColor.line2),
            onClick = it,
            height = 48.dp,
            radius = 10.dp,
            fullWidth = false,
            fontSize = 14.sp,
            maxLines = if (large) Int.MAX_VALUE else 2,
        )
    }
}

/**
 * The test tag is built from the lowercased enum name. Locale.ROOT keeps that tag the same on
 * every device language, for example avoiding Turkish dotless i.
 */
@Composable
private fun DealKindLabel(kind: DealsList.Kind) {
    Row(
        modifier = Modifier.testTag("deal.kind.${kind.name.lowercase(Locale.ROOT)}"),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(DealKindLabel.icon(kind), null, Modifier.size(15.dp), tint = BkColor.azure)
        Text(
            stringResource(DealKindLabel.title(kind)),
            style = TextStyle(color = BkColor.azure2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}
