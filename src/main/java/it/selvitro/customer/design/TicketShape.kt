/*
 * Builds a Shape outline in pixels from the Dp radii and the layout size. It traces one closed
 * clockwise path: rounded corners, straight edges, and a half-circle notch bitten inward on each
 * side at the same height.
 */
package it.selvitro.customer.design

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** A card shape with rounded corners and a round notch cut into each side edge. */
class TicketShape(
    private val cornerRadius: Dp = 18.dp,
    private val notchRadius: Dp = 10.dp,
    private val notchPosition: Float = 0.5f,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val r = with(density) { cornerRadius.toPx() }
        val n = with(density) { notchRadius.toPx() }
        val w = size.width
        val h = size.height
        // notchPosition is the notch centre as a fraction of the height, so 0.5 on a height of
        // 200px gives py = 100.
        val py = h * notchPosition
        val path = Path().apply {
            // The path starts just after the top-left corner, and each arc joins the current point
            // without a jump.
            moveTo(r, 0f)
            lineTo(w - r, 0f)
            arcTo(circle(center = Offset(w - r, r), radius = r), -90f, 90f, false)
            lineTo(w, py - n)
            // Sweeping -180° from -90° runs counterclockwise through the left half of the circle,
            // so the notch cuts inward; for example, n = 10 goes from (w, 90) through (w-10, 100)
            // to (w, 110).
            arcTo(circle(center = Offset(w, py), radius = n), -90f, -180f, false)
            lineTo(w, h - r)
            // The notch stays clear of the corners only while py - n ≥ r and py + n ≤ h - r.
            arcTo(circle(center = Offset(w - r, h - r), radius = r), 0f, 90f, false)
            lineTo(r, h)
            arcTo(circle(center = Offset(r, h - r), radius = r), 90f, 90f, false)
            lineTo(0f, py + n)
            // This mirrors the right notch, going upward through (n, py).
            arcTo(circle(center = Offset(0f, py), radius = n), 90f, -180f, false)
            lineTo(0f, r)
            arcTo(circle(center = Offset(r, r), radius = r), 180f, 90f, false)
            close()
        }
        return Outline.Generic(path)
    }
}
