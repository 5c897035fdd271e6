/*
 * Draws small decorative glyphs for Compose. Most paint on a Canvas and scale their shapes from
 * the smaller side of the draw area. Others stack weighted boxes or tint an icon. Every glyph
 * clears its semantics with clearAndSetSemantics {}, so accessibility services skip it and callers
 * must describe it themselves. Glyphs that need a custom drawing keep their onDraw lambda in
 * remember, keyed on their inputs, so the same lambda is reused until those inputs change. Private
 * helpers turn polar angles into points and let Path take Offset arguments.
 */
package it.selvitro.customer.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import kotlin.math.cos
import kotlin.math.sin

@Composable
public fun QrGlyph(modifier: Modifier = Modifier, modules: Int = 21, color: Color = BkColor.ink) {
    // The lambda reads size only when it draws, so a resize redraws with the same remembered
    // lambda; a change to modules or color builds a new one.
    val draw: DrawScope.() -> Unit = remember(modules, color) {
        {
            // Cells are square and sized from the smaller side, so with 21 modules on a 210 px
            // square each cell is 10 px.
            val cell = minOf(size.width, size.height) / modules
            // Draws a 7×7 block made of its outer ring and a 3×3 core at offsets 2..4, which
            // leaves the rings at offsets 1 and 5 empty.
            fun finder(startX: Int, startY: Int) {
                for (x in 0 until 7) for (y in 0 until 7) {
                    val edge = x == 0 || x == 6 || y == 0 || y == 6
                    val core = x in 2..4 && y in 2..4
                    if (edge || core) drawRect(color, Offset((startX + x) * cell, (startY + y) * cell), Size(cell, cell))
                }
            }
            // The blocks go in the top-left, top-right and bottom-left corners; with 21 modules
            // the far ones start at cell 14.
            finder(0, 0); finder(modules - 7, 0); finder(0, modules - 7)
            // Fixed-seed LCG keeps the decorative pattern stable; finder corners stay clear.
            var seed = 0x9E3779B1.toInt()
            for (y in 0 until modules) for (x in 0 until modules) {
                // The seed advances for every cell, including protected ones, so each cell's value
                // depends only on its position. Int overflow wraps, which keeps the sequence the
                // same on every draw.
                seed = seed * 1664525 + 1013904223
                // The 8×8 corner zones cover each 7-cell finder plus a one-cell gap.
                val protectedArea = x < 8 && y < 8 || x >= modules - 8 && y < 8 || x < 8 && y >= modules - 8
                // The top 8 bits give 0..255, and their value mod 100 is below 48 for 144 of those
                // 256 values, so about 56% of open cells are filled.
                if (!protectedArea && (seed ushr 24) % 100 < 48) {
                    drawRect(color, Offset(x * cell, y * cell), Size(cell, cell))
                }
            }
        }
    }
    // aspectRatio(1f) keeps the canvas square, so the grid fills it.
    Canvas(modifier.aspectRatio(1f).clearAndSetSemantics {}, onDraw = draw)
}

@Composable
public fun FlagGlyph(code: String, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(4.dp)
    // The flag is always 44×30 dp and is clipped to the rounded shape, so its stripes follow the
    // corners.
    Box(modifier.size(44.dp, 30.dp).clip(shape).border(1.dp, BkColor.line, shape).clearAndSetSemantics {}) {
        // Codes are matched exactly and are case-sensitive; any other value draws UnionJack.
        when (code) {
            "de" -> Column(Modifier.fillMaxSize()) { Stripe(ArtColors.deBlack); Stripe(ArtColors.deRed); Stripe(ArtColors.deGold) }
            "it" -> Row(Modifier.fillMaxSize()) { Band(ArtColors.itGreen); Band(Color.White); Band(ArtColors.itRed) }
            "fr" -> Row(Modifier.fillMaxSize()) { Band(ArtColors.frBlue); Band(Color.White); Band(ArtColors.frRed) }
            else -> UnionJack()
        }
    }
}

/**
 * weight(1f) splits the row evenly, so each of three bands is about 14.67 dp of the 44 dp width.
 */
@Composable
private fun RowScope.Band(color: Color) = Box(
    Modifier
        .weight(1f)
        .fillMaxSize()
        .background(color),
)

/**
 * Each of three stripes takes an equal share of the 30 dp height, 10 dp each.
 */
@Composable
private fun ColumnScope.Stripe(color: Color) = Box(
    Modifier
        .weight(1f)
        .fillMaxWidth()
        .background(color),
)

@Composable
private fun UnionJack() {
    // The paint order gives the layering: the diagonals go down first, so the straight cross
    // covers their middle. The wider white stroke under each red one forms its border. Every
    // thickness comes from the height; at 30 px the white diagonal is 6.6, the red 2.4, the white
    // cross 10.8 and the red cross 6.
    Canvas(Modifier.fillMaxSize()) {
        drawRect(ArtColors.ukBlue)
        listOf(Offset.Zero to Offset(size.width, size.height), Offset(size.width, 0f) to Offset(0f, size.height)).forEach { (a, b) ->
            drawLine(Color.White, a, b, strokeWidth = size.height * 0.22f)
            drawLine(ArtColors.ukRed, a, b, strokeWidth = size.height * 0.08f)
        }
        drawRect(Color.White, Offset(0f, size.height * 0.5f - size.height * 0.18f), Size(size.width, size.height * 0.36f))
        // The vertical bar also takes its width from the height, so both arms are equally thick on
        // the wide flag.
        drawRect(Color.White, Offset(size.width * 0.5f - size.height * 0.18f, 0f), Size(size.height * 0.36f, size.height))
        drawRect(ArtColors.ukRed, Offset(0f, size.height * 0.5f - size.height * 0.10f), Size(size.width, size.height * 0.20f))
        drawRect(ArtColors.ukRed, Offset(size.width * 0.5f - size.height * 0.10f, 0f), Size(size.height * 0.20f, size.height))
    }
}

@Composable
public fun GoogleGlyph(size: Dp = 20.dp) {
    Canvas(Modifier.size(size).clearAndSetSemantics {}) {
        // Only the width is used for both dimensions, which relies on Modifier.size(size) being
        // square. The rect is inset by half a stroke so the ring stays inside the canvas.
        val stroke = this.size.width * 0.22f
        val rect = Rect(Offset(stroke / 2, stroke / 2), Size(this.size.width - stroke, this.size.width - stroke))
        fun arc(start: Float, end: Float, color: Color) {
            // Fractions of a turn become degrees: 0.597 gives 214.9° and the red sweep is 105.1°.
            // The span from 0.889 to 1.0 is never drawn and stays open.
            drawArc(color, start * 360f, (end - start) * 360f, false, rect.topLeft, rect.size, style = Stroke(stroke, cap = StrokeCap.Butt))
        }
        arc(0.597f, 0.889f, ArtColors.googleRed)
        arc(0.375f, 0.597f, ArtColors.googleYellow)
        arc(0.125f, 0.375f, ArtColors.googleGreen)
        arc(0.000f, 0.125f, ArtColors.googleBlue)
        // The bar starts just left of the centre and runs half the width. At a width of 60 px the
        // stroke is 13.2, so the bar spans x 28.68–58.68 and y 23.4–36.6.
        drawRect(ArtColors.googleBlue, Offset(this.size.width / 2 - stroke * 0.1f, this.size.width / 2 - stroke / 2), Size(this.size.width * 0.5f, stroke))
    }
}

@Composable
public fun CookieGlyph(color: Color = BkColor.muted, modifier: Modifier = Modifier) {
    val draw: DrawScope.() -> Unit = remember(color) {
        {
            // The 1.2 dp inset keeps half of the 1.5 dp stroke inside the canvas.
            val radius = minOf(size.width, size.height) / 2 - 1.2.dp.toPx()
            val center = Offset(size.width / 2, size.height / 2)
            val path = Path().apply {
                // The arc runs clockwise from −10° to 280°. The quadratic that follows closes the
                // 70° gap, bending inward toward 45% of the radius at −45°, which makes the notch.
                arcTo(
                    Rect(center.x - radius, center.y - radius, center.x + radius, center.y + radius),
                    startAngleDegrees = -10f,
                    sweepAngleDegrees = 290f,
                    forceMoveTo = true,
                )
                val notchEnd = point(center, -10f, radius)
                val notchMid = point(center, -45f, radius * 0.45f)
                quadraticTo(notchMid.x, notchMid.y, notchEnd.x, notchEnd.y)
            }
            drawPath(path, color, style = Stroke(1.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            // Each pair is an angle and a fraction of the radius; every dot's radius is 12% of the
            // radius.
            listOf(200f to 0.50f, 120f to 0.55f, 35f to 0.52f, 270f to 0.30f).forEach { (angle, distance) ->
                drawCircle(color, radius * 0.12f, point(center, angle, radius * distance))
            }
        }
    }
    Canvas(modifier.clearAndSetSemantics {}, onDraw = draw)
}

/**
 * With y pointing down, a growing angle moves clockwise, the same way as arcTo.
 */
private fun point(center: Offset, angle: Float, radius: Float): Offset {
    return Offset(
        x = center.x + cos(angle.toRadians()) * radius,
        y = center.y + sin(angle.toRadians()) * radius,
    )
}

@Composable
public fun ScalesGlyph(color: Color = BkColor.muted, modifier: Modifier = Modifier) {
    val draw: DrawScope.() -> Unit = remember(color) {
        {
            // Drawing uses a 20×20 grid centred on the smaller side; a 40×30 area gives unit 1.5,
            // box 30, ox 5 and oy 0.
            val unit = minOf(size.width, size.height) / 20f
            val box = 20f * unit
            val ox = (size.width - box) / 2f
            val oy = (size.height - box) / 2f
            fun point(x: Float, y: Float) = Offset(ox + x * unit, oy + y * unit)
            val lines = Path().apply {
                moveTo(point(10f, 1f))
                lineTo(point(10f, 18.5f))
                moveTo(point(6.5f, 18.5f))
                lineTo(point(13.5f, 18.5f))
                moveTo(point(2.5f, 4.5f))
                lineTo(point(17.5f, 4.5f))
                // Each pan hangs from the beam at (x, 4.5) on two lines out to x±2.6. Its dish is
                // a quadratic whose control point is at 12.4, so the lowest point is at 11.7.
                listOf(3f, 17f).forEach { x ->
                    moveTo(point(x - 2.6f, 11f))
                    lineTo(point(x, 4.5f))
                    lineTo(point(x + 2.6f, 11f))
                    moveTo(point(x - 3f, 11f))
                    quadraticTo(point(x, 12.4f).x, point(x, 12.4f).y, point(x + 3f, 11f).x, point(x + 3f, 11f).y)
                }
            }
            // The stroke grows with the glyph as 1.3 units but is never thinner than 1.2 dp.
            drawPath(lines, color, style = Stroke(maxOf(1.2.dp.toPx(), unit * 1.3f), cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
    Canvas(modifier.clearAndSetSemantics {}, onDraw = draw)
}

/**
 * These overloads let the grid point helpers pass Offsets straight to Path.
 */
private fun Path.moveTo(point: Offset) = moveTo(point.x, point.y)

private fun Path.lineTo(point: Offset) = lineTo(point.x, point.y)

@Composable
public fun CalendarGlyph(color: Color = BkColor.azure, modifier: Modifier = Modifier) {
    val draw: DrawScope.() -> Unit = remember(color) {
        {
            val unit = minOf(size.width, size.height) / 20f
            val left = (size.width - 20f * unit) / 2f
            val top = (size.height - 20f * unit) / 2f
            fun point(x: Float, y: Float) = Offset(left + x * unit, top + y * unit)
            val stroke = maxOf(1.4.dp.toPx(), unit * 1.5f)
            // The body is 16×14 units at (2, 4) with corners of 3.4 units.
            val body = Path().apply { addRoundRect(RoundRect(Rect(point(2f, 4f), Size(16f * unit, 14f * unit)), CornerRadius(3.4f * unit))) }
            drawPath(body, color, style = Stroke(stroke, join = StrokeJoin.Round))
            // Clipping to the body makes the 4-unit header fill follow the rounded top corners.
            withTransform({ clipPath(body) }) { drawRect(color, point(2f, 4f), Size(16f * unit, 4f * unit)) }
            val marks = Path().apply {
                // Two rings cross the top edge, from y 1.8 to 5.6.
                listOf(6.2f, 13.8f).forEach { x ->
                    moveTo(point(x, 1.8f))
                    lineTo(point(x, 5.6f))
                }
                // The two text lines are 8.8 and 4.8 units long.
                moveTo(point(5.6f, 11.8f))
                lineTo(point(14.4f, 11.8f))
                moveTo(point(5.6f, 14.9f))
                lineTo(point(10.4f, 14.9f))
            }
            drawPath(marks, color, style = Stroke(stroke, cap = StrokeCap.Round))
        }
    }
    Canvas(modifier.clearAndSetSemantics {}, onDraw = draw)
}

@Composable
public fun BarShieldGlyph(color: Color = BkColor.ink, size: Dp = 21.dp) {
    Box(Modifier.size(size).clearAndSetSemantics {}, contentAlignment = Alignment.Center) {
        Icon(Icons.Outlined.Shield, null, Modifier.size(size), color)
        Box(
            Modifier
                .size(width = maxOf(1.3.dp, size * 0.07f), height = size * 0.42f)
                .background(color, CircleShape),
        )
    }
}

@Composable
public fun WhatsAppGlyph(size: Dp = 22.dp, tint: Color = BkColor.ok) {
    val icon = painterResource(R.drawable.ic_whatsapp_logo)
    // Icon tints the drawable with tint.
    Icon(icon, null, Modifier.size(size).clearAndSetSemantics {}, tint)
}

public val WhatsAppGreen: Color = Color(0xFF1EA952)

@Composable
public fun MapPinGlyph(color: Color = BkColor.azure, width: Dp = 18.dp) {
    // The height is 1.3 times the width, so 18 dp gives 23.4 dp.
    Box(Modifier.size(width, width * 1.3f).background(color, MapPinShape()).clearAndSetSemantics {})
}

/**
 * kotlin.math cos and sin take radians, so point's degree angles are scaled here.
 */
private fun Float.toRadians(): Float = this * 0.017453292f
