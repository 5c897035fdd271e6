/*
 * Draws the art for the welcome slides: a phone showing a route map with a driver chip, a booking
 * voucher, and a pair of chat bubbles. Each drawing is built at a fixed design size from
 * WelcomeArtSize and is meant to be passed as content to WelcomeArt, which shrinks the whole
 * drawing to fit its slot, never enlarges it, and hides it from accessibility. The map is painted
 * on a Canvas from fractional coordinates: coast, roads and route turn lists of fractions into
 * smooth paths through smooth, scaled by the canvas size in pixels. Text is laid over the map with
 * centeredAt. The rest is built from ordinary Compose rows and columns whose text comes from
 * string resources.
 */
package it.selvitro.customer.features.welcome

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkKeyMark
import it.selvitro.customer.R
import it.selvitro.customer.design.BubbleShape
import it.selvitro.customer.design.BubbleTail
import it.selvitro.customer.design.QrGlyph
import it.selvitro.customer.design.TicketShape
import it.selvitro.customer.design.fixedSp
import kotlin.math.min

/**
 * Scoped layout for onboarding art. Measure the drawing at its natural size, then compress the
 * whole drawing as one unit if it cannot fit the available space.
 */
@Composable
fun WelcomeArt(
    size: WelcomeArtSize,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // clearAndSetSemantics with an empty block drops the semantics of everything inside, so
    // accessibility services do not read the art.
    BoxWithConstraints(modifier.clearAndSetSemantics {}, contentAlignment = Alignment.Center) {
        // Dividing Dp by Dp gives a plain ratio. Taking the smaller of the width and height ratios
        // keeps the aspect, and the outer min caps the result at 1 so art is only ever shrunk.
        // Example: a 340 by 400 drawing in a 300 by 600 slot gives min(0.88, 1.5) = 0.88.
        val scale = min(1f, min(maxWidth / size.width, maxHeight / size.height))
        // requiredSize ignores the incoming constraints, so the content always lays out at its
        // natural size. The graphics layer then scales only the drawn pixels around the centre,
        // which keeps text wrapping and spacing the same at every scale.
        Box(
            Modifier
                .requiredSize(size.width, size.height)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                },
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}

/** Fills the incoming constraints and places the content with its centre at ([x], [y]). */
private fun Modifier.centeredAt(x: Dp, y: Dp): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    // The modifier takes the full maximum size, so it needs bounded constraints. The child was
    // measured with minimums of zero, so it keeps its own size instead of being stretched.
    layout(constraints.maxWidth, constraints.maxHeight) {
        // Subtracting half the measured size puts the centre on the point: a 200 px wide label at
        // x = 150 px starts at 50 px. Nothing is clamped, so a label near an edge can spill
        // outside.
        placeable.place(x.roundToPx() - placeable.width / 2, y.roundToPx() - placeable.height / 2)
    }
}

/** Mini phone: a rounded rectangle whose contoured map fills the whole screen. */
@Composable
fun WelcomeDriverArt() {
    // No status bar — the map runs to the top edge.
    val shape = RoundedCornerShape(40.dp)
    // The frame takes the exact Driver size. Shadow, fill and border share one shape so their
    // corners line up.
    Box(
        Modifier
            .size(WelcomeArtSize.Driver.width, WelcomeArtSize.Driver.height)
            .shadow(14.dp, shape, ambientColor = BkColor.line, spotColor = BkColor.line)
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Screen inset by a bezel.
        DriverMap(Modifier.padding(9.dp).clip(RoundedCornerShape(32.dp)))
        // Speaker grille.
        Box(Modifier.padding(top = 15.dp).size(64.dp, 5.dp).background(BkColor.line2, CircleShape))
    }
}

/**
 * Paints the map into the available area. w and h are the maximum constraints in pixels, which
 * match the Canvas size because both fill. Every shape is placed as a fraction of w and h, so the
 * map stretches with the frame and does not keep a fixed aspect.
 */
@Composable
private fun DriverMap(modifier: Modifier) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()

        Canvas(Modifier.fillMaxSize()) {
            // The gradient starts at 35 percent of the height, so the top third stays flat card
            // colour. Layers are drawn back to front: background, sea, roads, route, markers,
            // pins, car.
            drawRect(
                Brush.verticalGradient(
                    listOf(BkColor.card, Color(0xFFE6EEF8)),
                    startY = h * .35f, endY = h,
                )
            )

            // The coast path is closed along the bottom edge, so filling it paints the whole area
            // below the shoreline.
            drawPath(coast(w, h), Brush.verticalGradient(listOf(Color(0xFFBFDBFE), Color(0xFFD6E5F7))))

            val r = roads(w, h)
            // Every road is stroked twice, a wide white line and then a thin tinted one on top,
            // which gives each road an edge. These widths are raw pixels, not dp, so they do not
            // follow screen density.
            drawPath(r, Color.White, style = Stroke(5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawPath(r, Color(0xFFEDF2F6), style = Stroke(1.5f, cap = StrokeCap.Round, join = StrokeJoin.Round))

            val path = route(w, h)
            // Route thickness follows the shorter side: a 300 by 600 px map gives 4.8 px. The
            // translucent halo under it is 2.2 times wider, about 10.6 px.
            val routeWidth = min(w, h) * 0.016f
            drawPath(path, BkColor.azure.copy(alpha = 0.2f),
                style = Stroke(routeWidth * 2.2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawPath(path, BkColor.azure,
                style = Stroke(routeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))

            // Converts fractions of the map into pixel offsets.
            fun px(rx: Float, ry: Float) = Offset(w * rx, h * ry)

            // Route start and end markers.
            drawCircle(Color.White, radius = routeWidth * .9f, center = px(0f, .52f))
            // The start marker sits on the route's first point (0, 0.52) and the end marker on its
            // last point (0.82, 0.565). Moving either end of the route means moving these markers
            // too.
            drawCircle(BkColor.azure, radius = routeWidth * .55f, center = px(0f, .52f))
            drawCircle(Color.White, radius = routeWidth * .7f, center = px(.82f, .565f))
            drawCircle(BkColor.amber, radius = routeWidth * .5f, center = px(.82f, .565f))

            // Draws a pin centred on p: a white ring with a thin outline, the coloured disc, a
            // white dot, and a nub below. The nub is the lower half of an ellipse 2 × 0.42r wide,
            // whose bottom sits half a nub radius below tip, and tip is 0.55r under the centre.
            // addArc from 0 through 180 degrees traces the lower half because y grows downwards.
            fun pin(p: Offset, r: Float, color: Color) {
                val tip = p + Offset(0f, r * .55f)
                drawCircle(Color.White, radius = r + 1.5f, center = p)
                drawCircle(BkColor.muted, radius = r + 1.5f, center = p, style = Stroke(1f))
                drawCircle(color, radius = r, center = p)
                drawCircle(Color.White, radius = r * .3f, center = p)
                val nubR = r * .42f
                val nub = Path().apply {
                    addArc(Rect(tip.x - nubR, tip.y - nubR * 1.5f, tip.x + nubR, tip.y + nubR * .5f), 0f, 180f)
                }
                drawPath(nub, color)
            }
            // The first pin shares its point with the car, so the car is drawn over it.
            pin(px(.18f, .34f), h * .05f, BkColor.ok)
            pin(px(.48f, .56f), h * .055f, BkColor.azure)
            pin(px(.82f, .36f), h * .05f, BkColor.amber)

            // Driver car: slanted rectangle with a small cabin.
            val car = px(.18f, .34f)
            // The car turns 20 degrees counter-clockwise about its own centre. Only the two
            // rectangles inside this block are rotated.
            rotate(-20f, pivot = car) {
                // Car size scales with the height: the body is 2.4 × 1.1 units and the cabin 0.8 ×
                // 0.7. Each is offset by half its size so it is centred on the car point.
                val cw = h * .03f
                drawRoundRect(
                    Color(0xFFFBBF24),
                    topLeft = car - Offset(cw * 1.2f, cw * .55f),
                    size = androidx.compose.ui.geometry.Size(cw * 2.4f, cw * 1.1f),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(cw * .25f),
                )
                drawRoundRect(
                    Color(0xFF9A3412),
                    topLeft = car - Offset(cw * .4f, cw * .35f),
                    size = androidx.compose.ui.geometry.Size(cw * .8f, cw * .7f),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(cw * .15f),
                )
            }
            // Speed lines behind the car.
            for (i in 0..2) {
                // The speed lines are outside the rotation, so they stay horizontal. Each of the
                // three lines steps down by 0.8 route widths, shifts left by 0.025 h and fades in
                // alpha from 0.45 to 0.25. Each line is 0.04 h long.
                val y = car.y + i * routeWidth * .8f
                drawLine(BkColor.ok.copy(alpha = .45f - i * .1f),
                    start = Offset(car.x - h * (.08f + i * .025f), y),
                    end = Offset(car.x - h * (.04f + i * .025f), y),
                    strokeWidth = 2f, cap = StrokeCap.Round)
            }
        }

        // Labels placed by fractional offset within the map.
        MapLabel("Lungomare Nazario Sauro", true, Modifier.centeredAt(maxWidth * .5f, maxHeight * .8f))
        // The chip is laid over the canvas, aligned to the bottom centre of the map with a 12 dp
        // gap.
        DriverChip(Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp))
    }
}

@Composable
internal fun MapLabel(text: String, bold: Boolean, modifier: Modifier) {
    // The one bold flag picks size, weight and colour together: bold gives 14 in ink, otherwise 11
    // in muted.
    val size = fixedSp(if (bold) 14f else 11f)
    val weight = if (bold) FontWeight.Bold else FontWeight.Normal
    val color = if (bold) BkColor.ink else BkColor.muted
    Text(text, modifier = modifier, style = TextStyle(fontSize = size, fontWeight = weight, color = color))
}

/** Assigned-driver chip: initials avatar, star rating, ETA. */
@Composable
internal fun DriverChip(modifier: Modifier) {
    val eta = stringResource(R.string.welcome_slide1_eta)
    // The name and the ETA are two styled spans of one string, so in a narrow chip the ETA can
    // wrap onto the second line allowed below.
    val name = buildAnnotatedString {
        withStyle(SpanStyle(color = BkColor.ink, fontSize = fixedSp(15f), fontWeight = FontWeight.Bold)) {
            append("Marco T.")
        }
        withStyle(SpanStyle(color = BkColor.muted, fontSize = fixedSp(13f))) {
            append(" \u00b7 $eta")
        }
    }
    val shape = RoundedCornerShape(16.dp)
    // Width is capped at 290 dp, so long text wraps inside the chip instead of widening it.
    Row(
        modifier
            .widthIn(max = 290.dp)
            .shadow(10.dp, shape, ambientColor = BkColor.line2, spotColor = BkColor.line2)
            .background(BkColor.card, shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Initials avatar
        Box(
            Modifier
                .size(48.dp)
                .background(BkColor.azure.copy(alpha = .10f), CircleShape)
                .border(1.dp, BkColor.azure.copy(alpha = .25f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar initials are fixed text, separate from the name span, so changing one
            // does not change the other.
            Text("MT", style = TextStyle(fontSize = fixedSp(18f), fontWeight = FontWeight.Bold, color = BkColor.ink))
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(name, maxLines = 2, style = TextStyle(lineHeight = fixedSp(19f)))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description; the rating text beside it carries the
                // meaning.
                Icon(Icons.Filled.Star, null, modifier = Modifier.size(14.dp), tint = BkColor.amber)
                Text("4.9", style = TextStyle(fontSize = fixedSp(14f), fontWeight = FontWeight.SemiBold, color = BkColor.ink))
            }
        }
    }
}

/**
 * A point given as fractions of width and height, x first, then y.
 */
private typealias Pt = Pair<Float, Float>

/** Catmull-Rom → cubic Bézier through fractional points. */
private fun smooth(points: List<Pt>, w: Float, h: Float, into: Path = Path()): Path {
    // The fractions are scaled to pixels first, so the curve is computed in pixel space.
    val p = points.map { Offset(it.first * w, it.second * h) }
    // Fewer than two points add nothing, not even a moveTo, and the path passed in is returned
    // unchanged.
    if (p.size < 2) return into
    // Each call begins with moveTo, so repeated calls on one path add separate unconnected
    // strokes. roads relies on this.
    into.moveTo(p[0].x, p[0].y)
    for (i in 0 until p.size - 1) {
        // Each end point stands in as its own missing neighbour, so the first and last segments
        // have no outside point to bend toward.
        val p0 = if (i > 0) p[i - 1] else p[i]
        val p1 = p[i]
        val p2 = p[i + 1]
        val p3 = if (i + 2 < p.size) p[i + 2] else p2
        // Each control point is offset by one sixth of the chord between the neighbouring points.
        // This makes the curve pass through every point with a matching tangent on both sides.
        // Example: for pixel points (0,0), (60,0), (120,60), the first segment's controls are
        // (10,0) and (40,-10).
        into.cubicTo(
            p1.x + (p2.x - p0.x) / 6f, p1.y + (p2.y - p0.y) / 6f,
            p2.x - (p3.x - p1.x) / 6f, p2.y - (p3.y - p1.y) / 6f,
            p2.x, p2.y,
        )
    }
    return into
}

internal fun coast(w: Float, h: Float): Path {
    val pts = listOf<Pt>(
        0f to .51f, .10f to .50f, .22f to .56f, .34f to .60f, .46f to .57f,
        .58f to .62f, .72f to .60f, .86f to .66f, 1f to .62f,
    )
    val p = smooth(pts, w, h)
    // Running down the right edge, along the bottom and back closes the shoreline into a region
    // that can be filled.
    p.lineTo(w, h); p.lineTo(0f, h); p.close()
    return p
}

/**
 * Builds all the streets as one path of six open strokes, so each stroke style takes a single draw
 * call. Some strokes start or end on a point of another, such as (0.30, 0.34) and (0.52, 0.36), so
 * the roads appear to join.
 */
internal fun roads(w: Float, h: Float): Path {
    val roads = listOf(
        listOf<Pt>(0f to .40f, .18f to .36f, .34f to .42f, .52f to .36f, .72f to .40f, 1f to .30f),
        listOf<Pt>(0f to .18f, .20f to .14f, .42f to .20f, .66f to .12f, 1f to .16f),
        listOf<Pt>(.12f to 0f, .18f to .18f, .30f to .34f, .38f to .52f),
        listOf<Pt>(.58f to 0f, .54f to .16f, .60f to .34f, .66f to .54f),
        listOf<Pt>(.84f to 0f, .80f to .14f, .88f to .28f, .96f to .36f),
        listOf<Pt>(.30f to .34f, .44f to .30f, .52f to .36f),
    )
    val path = Path()
    // smooth receives the shared path, so each road is appended to it and no new path is created.
    for (r in roads) smooth(r, w, h, path)
    return path
}

/** Approximate seafront route polyline. */
internal fun route(w: Float, h: Float): Path = smooth(
    listOf<Pt>(
        0f to .52f, .10f to .47f, .20f to .50f, .27f to .485f, .36f to .55f,
        .46f to .52f, .55f to .585f, .66f to .56f, .74f to .60f, .82f to .565f,
    ), w, h,
)

/** Upcoming-booking voucher: QR block + tear line + details. */
@Composable
fun WelcomeVoucherArt() {
    // The same ticket shape drives the shadow, fill and border so their outlines match.
    val shape = TicketShape(24.dp, 11.dp)
    val details = stringResource(R.string.welcome_slide2_route)
    // IntrinsicSize.Min makes the row as tall as its tallest child, which gives the tear line's
    // fillMaxHeight a definite height. Without it, the line would stretch to whatever maximum
    // height the parent allows.
    Row(
        Modifier
            .width(WelcomeArtSize.Voucher.width)
            .height(IntrinsicSize.Min)
            .shadow(14.dp, shape, ambientColor = BkColor.line, spotColor = BkColor.line)
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .padding(vertical = 20.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(106.dp), contentAlignment = Alignment.Center) {
            QrGlyph(Modifier.size(82.dp), 21)
        }
        // Dashed tear line, inset from the top and bottom edges.
        Canvas(
            Modifier
                .width(1.dp)
                .fillMaxHeight()
        ) {
            // The dashes stop 14 dp short of the top and bottom of the inner height. The dash
            // pattern is 3 dp on, 4 dp off.
            val r = 14.dp.toPx()
            val cx = size.width / 2f
            drawLine(
                color = BkColor.line2,
                start = Offset(cx, r),
                end = Offset(cx, size.height - r),
                strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 4.dp.toPx())),
            )
        }
        // weight(1f) gives the text column all the width left after the 106 dp QR box and the 1 dp
        // line.
        Column(
            Modifier.weight(1f).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The route string is split on the middle-dot separator into one line per part,
                // and the first line is semibold. A string without the separator gives a single
                // semibold line. Within each part, the space before an arrow becomes a no-break
                // space, so the arrow never starts a line on its own.
                details.split(" \u00b7 ").forEachIndexed { i, part ->
                    Text(
                        part.replace(" \u2192 ", "\u00a0\u2192 "),
                        maxLines = 2,
                        style = TextStyle(
                            fontSize = fixedSp(14f),
                            fontWeight = if (i == 0) FontWeight.SemiBold else FontWeight.Normal,
                            color = BkColor.ink,
                        ),
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.CalendarMonth, null, modifier = Modifier.size(15.dp), tint = BkColor.muted)
                Text(stringResource(R.string.welcome_slide2_date), maxLines = 2, style = TextStyle(fontSize = fixedSp(14f), color = BkColor.muted))
            }
            Column(Modifier.padding(top = 1.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(stringResource(R.string.welcome_slide2_ref_label), style = TextStyle(fontSize = fixedSp(12f), color = BkColor.muted))
                Text("BK-48213", style = TextStyle(fontSize = fixedSp(18f), fontWeight = FontWeight.Bold, color = BkColor.ink))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.CheckCircle, null, modifier = Modifier.size(16.dp), tint = BkColor.ok)
                Text(
                    stringResource(R.string.welcome_slide2_offline),
                    maxLines = 2,
                    style = TextStyle(fontSize = fixedSp(14f), fontWeight = FontWeight.Medium, color = BkColor.ok),
                )
            }
        }
    }
}

/** Two chat bubbles: driver message + the customer's request. */
@Composable
fun WelcomeChatArt() {
    // A soft circular backdrop behind an inbound message and a right-aligned reply.
    Box(Modifier.size(WelcomeArtSize.Chat.width, WelcomeArtSize.Chat.height), contentAlignment = Alignment.Center) {
        // The 300 dp translucent circle is drawn first, so it sits behind both bubbles, centred in
        // the Chat frame.
        Box(
            Modifier
                .size(300.dp)
                .background(BkColor.azure.copy(alpha = .06f), CircleShape),
        )
        // The column fills the frame width so the outbound row can align to the end edge.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(30.dp)) {
            // Inbound — the driver's message (leading-tailed, neutral).
            val inShape = BubbleShape(BubbleTail.Leading, 18.dp)
            // The start padding comes before the shadow and background, so it moves the bubble
            // itself away from the edge; only the last padding spaces the text. clip = false keeps
            // the shadow from clipping the content to the bubble shape.
            Text(
                stringResource(R.string.welcome_slide3_bubble_in),
                modifier = Modifier
                    .padding(start = 12.dp)
                    .widthIn(max = 232.dp)
                    .shadow(10.dp, inShape, clip = false, ambientColor = BkColor.line2, spotColor = BkColor.line2)
                    .background(BkColor.card, inShape)
                    .border(1.dp, BkColor.line, inShape)
                    .padding(horizontal = 20.dp, vertical = 18.dp),
                style = TextStyle(color = BkColor.ink, fontSize = fixedSp(17f)),
            )
            // Outbound — the customer's request (trailing-tailed, brand gradient, key mark).
            val outShape = BubbleShape(BubbleTail.Trailing, 18.dp)
            // Modifier order matters here: align and the end padding place the bubble, and widthIn
            // caps it at 262 dp. The shadow and gradient then take the bubble shape, and only the
            // final padding spaces the contents.
            Row(
                Modifier
                    .align(Alignment.End)
                    .padding(end = 12.dp)
                    .widthIn(max = 262.dp)
                    .shadow(12.dp, outShape, clip = false, ambientColor = BkColor.glow, spotColor = BkColor.glow)
                    .background(Brush.verticalGradient(BkColor.primaryGradient), outShape)
                    .padding(horizontal = 14.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(52.dp)
                        .background(Color.White, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    BkKeyMark(Modifier, 30.dp, 14.dp, BkColor.ink, false)
                }
                // The outbound text has no line limit, so within the 262 dp cap it wraps as
                // needed.
                Text(
                    stringResource(R.string.welcome_slide3_bubble_out),
                    style = TextStyle(color = Color.White, fontSize = fixedSp(16f)),
                )
            }
        }
    }
}
