/*
 * Renders a product's price line. BkPriceLine takes a card and picks one of two paths. With no
 * price it shows the on-request phrase. With a price it builds PriceParts through
 * PriceLine.unitLabel and PriceLine.parts, then hands them to BkPriceText. BkPriceText styles only
 * the number and passes the result to FitText. Both paths use the same muted base style, the
 * caller's font size and two lines at most.
 */
@file:JvmName("PriceLineKt")

package it.selvitro.customer.design

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ProductCard

/**
 * Renders [PriceParts]: the number in weight 600, the rest regular in a single muted style.
 * See [PriceLine]. Fit policy `0.85f` so long tails shrink slightly in narrow columns.
 */
@Composable
fun BkPriceText(
    parts: PriceParts,
    modifier: Modifier = Modifier,
    size: TextUnit = 14.sp,
) {
    // Only the number gets a span. Lead and tail take their color and weight from baseStyle.
    val annotated = buildAnnotatedString {
        append(parts.lead)
        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(parts.number) }
        append(parts.tail)
    }
    // The price path stretches the modifier to full width and passes minScale 0.85f. The
    // on-request path passes neither.
    FitText(
        text = annotated,
        style = TextStyle(color = BkColor.muted, fontSize = size),
        maxLines = 2,
        minScale = 0.85f,
        modifier = modifier.fillMaxWidth(),
    )
}

/** The product card's price line, or the on-request phrase when it has no price. */
@Composable
fun BkPriceLine(
    card: ProductCard,
    modifier: Modifier = Modifier,
    size: TextUnit = 14.sp,
    showsFrom: Boolean = true,
) {
    val strings = rememberStrings()
    val priceFrom = card.priceFrom
    // A null priceFrom means no price is known, so the unit and showsFrom are ignored.
    if (priceFrom == null) {
        // Default minScale for the on-request phrase.
        FitText(
            text = AnnotatedString(strings.get(R.string.product_request_only)),
            style = TextStyle(color = BkColor.muted, fontSize = size),
            maxLines = 2,
            modifier = modifier,
        )
    } else {
        // Passes showsFrom through, so a caller showing one concrete price can drop the lowercased
        // lead.
        BkPriceText(
            PriceLine.parts(priceFrom, PriceLine.unitLabel(card.priceUnit, strings), showsFrom, strings),
            modifier = modifier,
            size = size,
        )
    }
}
