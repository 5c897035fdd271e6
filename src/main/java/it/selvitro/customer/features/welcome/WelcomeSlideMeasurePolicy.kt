/*
 * Stacks art above copy within a fixed page height, measuring the copy first so the art gets only
 * the leftover space. Both slots are filled full width, and the art is skipped when the leftover
 * is too small.
 */
package it.selvitro.customer.features.welcome

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import kotlin.math.max

/**
 * Gives the art whatever height the copy leaves of [pageHeight]; drops the art and
 * centers the copy when that is below [MIN_ART_HEIGHT].
 */
private class WelcomeSlideMeasurePolicy(
    private val pageHeight: Dp,
) : MultiContentMeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        // Slot 0 holds the art and slot 1 the copy; each must hold at least one child, and only
        // the first is used.
        val artMeasurables = measurables[0]
        val copyMeasurables = measurables[1]
        val width = constraints.maxWidth
        val capPx = pageHeight.roundToPx()
        val copy = copyMeasurables.first().measure(
            Constraints(minWidth = width, maxWidth = width),
        )
        // Example: a cap of 600 px and copy of 250 px leave 350 px of art height.
        val artBudget = capPx - copy.height
        val artPlaceable = if (artBudget < MIN_ART_HEIGHT.roundToPx()) {
            null
        } else {
            artMeasurables.first().measure(Constraints.fixed(width, artBudget))
        }
        val intrinsicHeight = max(capPx, copy.height)

        return layout(width = width, height = intrinsicHeight) {
            if (artPlaceable != null) {
                artPlaceable.place(x = 0, y = 0)
                copy.place(x = 0, y = artPlaceable.height)
            } else {
                // With a cap of 600 and copy of 580, the copy is placed at y 10.
                copy.place(x = 0, y = (intrinsicHeight - copy.height) / 2)
            }
        }
    }
}
