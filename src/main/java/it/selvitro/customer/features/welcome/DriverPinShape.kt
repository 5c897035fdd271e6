/*
 * Traces a pin outline whose round head spans the full width and whose point touches the bottom
 * center of the bounds, as one closed path: an arc over the top, then two quadratic curves down to
 * the tip and back to where the arc began.
 */
package it.selvitro.customer.features.welcome

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.cos
import kotlin.math.sin

/** Drop-shaped map marker: circle on top plus a point at the bottom. */
private object DriverPinShape : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // With width 40 the radius is 20 and the center sits at (20, 20).
        val radius = size.width / 2f
        // The circle touches the top and both sides of the bounds.
        val center = Offset(size.width / 2f, radius)
        val path = Path().apply {
            // From 150° clockwise through 240° the arc runs from the lower left, over the top, to
            // 30°; at width 40 that is (2.68, 30) to (37.32, 30).
            arcTo(
                rect = Rect(
                    left = center.x - radius,
                    top = center.y - radius,
                    right = center.x + radius,
                    bottom = center.y + radius,
                ),
                startAngleDegrees = 150f,
                sweepAngleDegrees = 240f,
                forceMoveTo = true,
            )
            val tip = Offset(size.width / 2f, size.height)
            quadraticTo(
                size.width / 2f + 0.55f * radius,
                size.height - 0.55f * radius,
                tip.x,
                tip.y,
            )
            // This is the arc's starting point at 150°, so close() adds no visible edge.
            val right = Offset(
                x = center.x + cos(Math.toRadians(150.0)).toFloat() * radius,
                y = center.y + radius * sin(Math.toRadians(150.0)).toFloat(),
            )
            quadraticTo(
                size.width / 2f - 0.55f * radius,
                size.height - 0.55f * radius,
                right.x,
                right.y,
            )
            close()
        }
        return Outline.Generic(path)
    }
}
