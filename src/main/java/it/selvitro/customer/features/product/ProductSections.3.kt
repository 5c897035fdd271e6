/*
 * Renders a product header as a column: a bold title marked as a heading, an optional muted
 * subtitle, one summary line for rating and details, and an optional separator, all with 8dp gaps
 * and page padding on each side. The summary line is built twice from the same inputs. One version
 * is styled text for display, the other a comma-joined string that replaces that text's
 * accessibility semantics.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.RatingCopy
import it.selvitro.customer.design.rememberStrings

/**
 * Colours used by both the text styles and the spans below.
 */
private val ink = BkColor.ink
private val muted = BkColor.muted

@Composable
fun ProductTitleBlock(
    title: String,
    rating: Double?,
    reviewCount: Int?,
    details: List<String>,
    subtitle: String? = null,
    showsRule: Boolean = false,
) {
    val strings = rememberStrings()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = title,
            modifier = Modifier.semantics { heading() },
            style = style(26.sp, weight = FontWeight.Bold, lineHeight = 31.sp),
        )
        subtitle?.let {
            Text(
                text = it,
                style = style(14.sp, muted),
            )
        }
        // The summary line is dropped only when there is no rating and no details.
        if (rating != null || details.isNotEmpty()) {
            // This is null whenever reviewCount is null, so no parentheses are appended.
            val reviewText = reviewCount?.let {
                strings.count(it, R.string.product_review_count_one, R.string.product_review_count)
            }
            // Rating, review count and details on one line, separated by middle dots
            val rowText = buildAnnotatedString {
                rating?.let {
                    withStyle(SpanStyle(color = BkColor.amber, fontSize = 13.sp)) {
                        append("★")
                    }
                    withStyle(SpanStyle(color = ink, fontWeight = FontWeight.SemiBold)) {
                        append(" ${RatingCopy.value(it)}")
                    }
                    // The review count is nested inside the rating block, so a count with no
                    // rating is never shown.
                    reviewText?.let {
                        withStyle(SpanStyle(color = muted)) {
                            append(" ($it)")
                        }
                    }
                }
                details.forEachIndexed { index, detail ->
                    withStyle(SpanStyle(color = muted)) {
                        // A dot separator goes before every detail except the first one when there
                        // is no rating. With a rating and details [A, B] this gives "★ rating  ·
                        // A  ·  B"; without a rating it gives "A  ·  B".
                        if (index > 0 || rating != null) append("  ·  ")
                        append(detail)
                    }
                }
            }
            // The spoken text puts the rating label first, then the details, so [A, B] with a
            // rating reads "rating label, A, B".
            val description = buildList {
                rating?.let { add(RatingCopy.accessibilityLabel(it, reviewCount, strings)) }
                addAll(details)
            }.joinToString(", ")
            Text(
                text = rowText,
                modifier = Modifier.clearAndSetSemantics { contentDescription = description },
                style = style(14.sp, muted, lineHeight = 20.sp),
            )
        }
        if (showsRule) {
            // The extra 4dp top padding adds to the column's 8dp spacing above the separator.
            BkSeparator(modifier = Modifier.padding(top = 4.dp))
        }
    }
}
