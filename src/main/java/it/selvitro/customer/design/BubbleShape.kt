/*
 * Builds a closed chat-bubble path clockwise from the top-left, drawing each corner as a quarter
 * arc. The tail parameter chooses one side midpoint or bottom corner to replace with a tail. The
 * tail points lie outside the given size, so the drawn outline extends beyond the layout bounds.
 */
package it.selvitro.customer.design

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Chat bubble outline: uniformly rounded corners with a small tail on one side or bottom corner.
 */
internal class BubbleShape(
    private val tail: BubbleTail = BubbleTail.BottomLeading,
    private val radius: Dp = 22.dp,
    private val tailSize: Dp = 14.dp,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val r = with(density) { radius.toPx() }
        val w = size.width
        val h = size.height
        // The radius is clamped to half the shorter side so that opposite arcs never overlap. For
        // example, a 30 px tall bubble with a 44 px radius uses 15 px.
        val rr = r.coerceAtMost(minOf(w / 2f, h / 2f))
        val tailPx = with(density) { tailSize.toPx() }
        val cy = h / 2f
        val path = Path().apply {
            moveTo(rr, 0f)
            lineTo(w - rr, 0f)
            // Angles are in degrees, with 0 pointing right and positive sweeps running clockwise
            // on screen, so -90 to 0 traces the top-right corner.
            arcTo(circle(Offset(w - rr, rr), rr), -90f, 90f, false)
            if (tail == BubbleTail.Trailing) {
                // The trailing tail is a triangle centred on the right edge, 1.2 tailSize tall and
                // reaching 0.8 tailSize past the bounds.
                lineTo(w, cy - tailPx * 0.6f)
                lineTo(w + tailPx * 0.8f, cy)
                lineTo(w, cy + tailPx * 0.6f)
            }
            if (tail == BubbleTail.BottomTrailing) {
                // Tail grows from the bottom-trailing corner: the outline runs down the edge
                // to just above the corner, then dips out below the bubble.
                lineTo(w, h - rr * 0.55f)
                quadraticTo(w - rr * 0.02f, h - rr * 0.05f, w - rr * 0.15f, h + tailPx * 0.55f)
                quadraticTo(w - rr * 0.45f, h + tailPx * 0.05f, w - rr * 0.55f - tailPx * 0.5f, h)
            } else {
                lineTo(w, h - rr)
                arcTo(circle(Offset(w - rr, h - rr), rr), 0f, 90f, false)
            }
            // Mirrored tail on the bottom-leading corner.
            if (tail == BubbleTail.BottomLeading) {
                // The bottom edge stops at the tail base instead of at rr. The two curves then
                // mirror the bottom-trailing tail's x positions about the left edge and reach 0.55
                // tailSize below the bubble.
                lineTo(rr * 0.55f + tailPx * 0.5f, h)
                quadraticTo(rr * 0.45f, h + tailPx * 0.05f, rr * 0.15f, h + tailPx * 0.55f)
                quadraticTo(rr * 0.02f, h - rr * 0.05f, 0f, h - rr * 0.55f)
            } else {
                lineTo(rr, h)
                arcTo(circle(Offset(rr, h - rr), rr), 90f, 90f, false)
            }
            if (tail == BubbleTail.Leading) {
                lineTo(0f, cy + tailPx * 0.6f)
                lineTo(-tailPx * 0.8f, cy)
                lineTo(0f, cy - tailPx * 0.6f)
            }
            // Every branch ends on the left edge, so this closes the left side before the final
            // arc returns to the start point.
            lineTo(0f, rr)
            arcTo(circle(Offset(rr, rr), rr), 180f, 90f, false)
            close()
        }
        return Outline.Generic(path)
    }
}
