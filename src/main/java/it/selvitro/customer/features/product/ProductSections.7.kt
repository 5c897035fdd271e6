/*
 * Lays out itinerary steps as a vertical list of rows, where each row paints its own dashed
 * connector behind itself, reaching across the gap into the following row. Because the connector's
 * start and end points are hard-coded dp values, they only line up while the dot size and padding,
 * the column spacing and the constants in the drawing block stay in step with each other.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.api.ProductDetail

/**
 * One muted color is shared by titles and descriptions; descriptions fade it further.
 */
private val muted = BkColor.muted

// Product timeline: each itinerary step gets a dot, a dashed line connecting it
// to the next step, an optional time and a title with an optional description.
@Composable
private fun ProductTimeline(
    steps: List<ProductDetail.ItineraryStep>,
) {
    // The 16dp spacing here must equal rowGap in the drawing block, or connectors will stop short
    // of the next dot or overshoot it.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        steps.forEachIndexed { index, it ->
            val isLast = index == steps.lastIndex
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) {}
                    .drawBehind {
                        if (!isLast) {
                            // The x position is 4dp, the center of the 8dp dot drawn at the row's
                            // left edge.
                            val it = 4.dp.toPx()
                            // The line starts at 14dp, inside the dot, which spans 7dp to 15dp.
                            val itemHeight = 14.dp.toPx()
                            val rowGap = 16.dp.toPx()
                            // The end point is the next row's top plus 10dp, which lands inside
                            // that row's dot at 7dp to 15dp.
                            val dotHeight = 10.dp.toPx()
                            drawLine(
                                color = BkColor.azure.copy(alpha = 0.55f),
                                start = Offset(it, itemHeight),
                                end = Offset(it, size.height + rowGap + dotHeight),
                                strokeWidth = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(2.dp.toPx(), 3.dp.toPx()),
                                ),
                            )
                        }
                    },
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    Modifier
                        .padding(top = 7.dp)
                        .size(8.dp)
                        .background(BkColor.azure, CircleShape),
                )
                it.time?.let {
                    Text(
                        text = it,
                        style = style_lowLoHE(16.sp, weight = FontWeight.Bold),
                    )
                }
                // Weight 1 gives the text column the width left after the dot and time, so long
                // titles wrap.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = it.title,
                        style = style_lowLoHE(16.sp, muted),
                    )
                    it.description?.let {
                        Text(
                            text = it,
                            style = style_lowLoHE(
                                14.sp,
                                muted.copy(alpha = muted.alpha * 0.85f),
                            ),
                        )
                    }
                }
            }
        }
    }
}
