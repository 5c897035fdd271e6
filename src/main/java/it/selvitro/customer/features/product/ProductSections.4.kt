/*
 * Shows a product's price as Compose text. With no starting price it shows an amber on-request
 * label. Otherwise it formats the euro amount for the current language, adds an optional unit
 * label, and lays them out either as a vertical stack or as one inline styled line.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.PriceLine
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.format.Money

private val ink: Color = BkColor.ink
private val muted: Color = BkColor.muted

/** Price line — "da € X" | ambra "Richiedi preventivo". */
@Composable
fun ProductPriceBlock(card: ProductCard, stacked: Boolean = false) {
    val s = rememberStrings()
    // Every branch shares this modifier, and mergeDescendants lets accessibility read the stacked
    // column as one item rather than up to three.
    val m = Modifier
        .fillMaxWidth()
        .padding(horizontal = BkCustomer.Spacing.page)
        .semantics(mergeDescendants = true) {}
    val priceFrom = card.priceFrom
    // A null starting price ends here, before any money formatting or unit lookup takes place.
    if (priceFrom == null) {
        Text(
            text = stringResource(R.string.product_on_request),
            modifier = m,
            style = style(22.sp, BkCustomer.Colors.amberText, FontWeight.Bold),
        )
        return
    }
    val price = Money.eur(priceFrom, s.language)
    val unit = PriceLine.unitLabel(card.priceUnit, s)
    val fromWord = stringResource(R.string.common_from)

    // The stacked layout uses separate Text lines spaced 1dp apart: the word, a 32sp bold price,
    // and the unit only when its label is non-empty.
    if (stacked) {
        Column(
            horizontalAlignment = Alignment.Start,
            modifier = m,
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                text = fromWord,
                style = style(15.sp, muted),
            )
            Text(
                text = price,
                style = style(32.sp, weight = FontWeight.Bold),
            )
            if (unit.isNotEmpty()) {
                Text(
                    text = unit,
                    style = style(14.sp, muted),
                )
            }
        }
        return
    }

    // The inline layout builds one string of the word, a space, the larger bold price, and then "
    // unit" when a unit exists, each part with its own span style.
    val full = buildAnnotatedString {
        withStyle(SpanStyle(color = muted, fontSize = 16.sp)) { append("$fromWord ") }
        withStyle(SpanStyle(color = ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)) {
            append(price.replace(' ', '\u00A0')) // price never breaks
        }
        if (unit.isNotEmpty()) {
            withStyle(SpanStyle(color = muted, fontSize = 16.sp)) { append(" $unit") }
        }
    }
    // The spans set color and size on every part, so this base style covers only what the spans
    // leave unset.
    Text(text = full, modifier = m, style = style(16.sp, muted))
}
