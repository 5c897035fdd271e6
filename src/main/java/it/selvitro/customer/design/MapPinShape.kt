/*
 * Draws a map-pin outline sized to its box: a disc of half the box width at the top, with straight
 * edges running down to a point at the bottom center. createOutline finds where the lines from the
 * tip touch the disc. It then traces the tip, the right touching point, the long arc over the top
 * and the left touching point in one path. A smaller circle added with the even-odd fill rule
 * punches a hole in the disc. The box must be at least as tall as it is wide, or sinTail goes
 * above 1.
 */
package it.selvitro.customer.design

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * A map pin as a [Shape]: a disc at the top of the box with a tail whose tip is the bottom
 * center, plus an inner circular hole (even-odd fill).
 */
class MapPinShape : Shape {

    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val r = size.width / 2f                        // disc radius
        val c = Offset(size.width / 2f, r)             // disc center, near the top of the box
        val tip = Offset(size.width / 2f, size.height) // tail tip, bottom center
        // Right tangent point of the line from the tip to the disc.
        val sinTail = r / (tip.y - c.y)
        val cosTail = sqrt(1 - sinTail * sinTail)
        // Continuing the example: cosTail ≈ 0.866, so the tangent point is (37.32, 30) and
        // startDeg is 30°.
        val tangent = Offset(c.x + cosTail * r, c.y + sinTail * r)
        val startDeg = Math.toDegrees(
            atan2((tangent.y - c.y).toDouble(), (tangent.x - c.x).toDouble())
        ).toFloat()

        val path = Path().apply {
            fillType = PathFillType.EvenOdd
            moveTo(tip.x, tip.y)
            lineTo(tangent.x, tangent.y)
            // Long way round over the top to the left tangent point; close() returns to the tip.
            arcTo(circle(c, r), startDeg, -(2f * startDeg + 180f), false)
            close()
            // Inner hole, punched out by the even-odd rule.
            addOval(circle(c, r * 0.4f))
        }
        return Outline.Generic(path)
    }
}

/**
 * Converts a center and radius into the bounding square that arcTo and addOval expect. Shared by
 * the shapes of this package (BubbleShape, TicketShape).
 */
internal fun circle(center: Offset, radius: Float): Rect =
    Rect(left = center.x - radius, top = center.y - radius,
         right = center.x + radius, bottom = center.y + radius)
