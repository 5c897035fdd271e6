/*
 * Renders a product's operator row: a circular avatar holding the name's first letter, beside the
 * name and an optional muted detail. The detail comes from the review count first and falls back
 * to the rating. Name and detail are built as one annotated string in a single Text, and the row
 * merges its children's semantics, so accessibility reads them together.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.design.RatingCopy
import it.selvitro.customer.design.rememberStrings
import java.util.Locale

private val ink = BkColor.ink
private val muted = BkColor.muted

// Circle showing the first letter of the name; hidden from accessibility services.
@Composable
private fun ProductAvatar(name: String) {
    Box(Modifier.size(44.dp).background(BkColor.glow, CircleShape).clearAndSetSemantics { }, contentAlignment = Alignment.Center) {
        // Trimming before take(1) keeps leading spaces from giving a blank avatar. A blank or
        // empty name gives empty text. Locale.ROOT makes the uppercasing independent of the device
        // locale.
        Text(
            text = name.trim().take(1).uppercase(Locale.ROOT),
            style = style(18.sp, weight = FontWeight.Bold),
        )
    }
}

// Operator avatar, name and a muted review count or rating line.
@Composable
private fun ProductOperatorRow(operator: ProductDetail.Operator) {
    val str = rememberStrings()
    Row(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProductAvatar(operator.name)
        // The review count wins when both values are present: with reviewCount 3 and rating 4.5,
        // only the count text shows. When neither is present, the detail is null and the name
        // stands alone.
        val faint: String? = when {
            operator.reviewCount != null -> str.count(
                operator.reviewCount,
                R.string.product_review_count_one,
                R.string.product_review_count,
            )
            operator.rating != null -> "★ ${RatingCopy.value(operator.rating)}"
            else -> null
        }
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)) { append(operator.name) }
                if (faint != null) {
                    // The spaced middle-dot separator is added only together with the detail, so a
                    // bare name never ends in a stray dot.
                    withStyle(SpanStyle(color = muted, fontSize = 15.sp)) { append("  ·  " + faint) }
                }
            },
            modifier = Modifier.weight(1f),
        )
    }
}
