/*
 * Renders the search screen's empty-results state. It shows a canvas illustration, a headline
 * built from the query, a hint, optional suggestion chips and an outline button. SearchEmptyView
 * lays these out in a scrolling column and passes chip taps and the button tap straight to its
 * callbacks. The only state it keeps is the remembered scroll state. SearchEmptyArt draws every
 * shape in a fixed 300×170 logical space and scales it to its canvas, using the private cloud
 * helper for the clouds.
 */
package it.selvitro.customer.features.search

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.IconButtonLook

/**
 * Used both as the default size in dp and as the logical extent that the drawing coordinates are
 * divided by. Changing either one changes the art's size and rescales every coordinate.
 */
private const val ART_WIDTH = 300f

private const val ART_HEIGHT = 170f

/**
 * Empty-result state of the search screen. The whole block centers vertically when the
 * content fits and scrolls otherwise ([verticalScroll] with a minimum height of the available
 * space). Suggestions, if any, are shown as chips, and the WhatsApp button sits under the copy.
 */
@Composable
fun SearchEmptyView(
    query: String,
    suggestions: List<String>,
    onPick: (String) -> Unit,
    onAskWhatsApp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Large font scales let the WhatsApp button grow wider and wrap freely.
    val largeFont = LocalDensity.current.fontScale >= 1.3f
    // BoxWithConstraints supplies maxHeight, which the column below uses as its minimum height.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .testTag("search.empty"),
    ) {
        // heightIn comes before verticalScroll, so the scroll keeps the minimum height while
        // lifting the maximum. The column is therefore at least one viewport tall and can center
        // short content, but it grows and scrolls when content is taller.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = maxHeight)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = BkCustomer.Spacing.page),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the one at the bottom keep a margin around the block once it
            // overflows and scrolls.
            Spacer(Modifier.height(BkCustomer.Spacing.l))
            SearchEmptyArt()
            // The query fills the string resource's format argument. Marking the headline as a
            // heading lets screen readers jump to it.
            Text(
                text = stringResource(R.string.search_empty, query),
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                ),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .padding(top = 20.dp)
                    .semantics { heading() },
            )
            Text(
                text = stringResource(R.string.search_empty_hint),
                style = TextStyle(
                    color = BkColor.muted,
                    fontSize = 17.sp,
                ),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp),
            )
            // With no suggestions, the row and its 18dp top gap are left out entirely, and the
            // button follows the hint directly.
            if (suggestions.isNotEmpty()) {
                // Chips wrap onto as many lines as needed, 8dp apart, with each line centered.
                androidx.compose.foundation.layout.FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                ) {
                    // Each click passes back the chip's own string, and the test tag embeds that
                    // string. Two identical terms therefore give two chips with the same tag.
                    suggestions.forEach { termatch ->
                        SearchChip(
                            text = termatch,
                            onClick = { onPick(termatch) },
                            modifier = Modifier.testTag("search.suggestion.$termatch"),
                        )
                    }
                }
            }
            // At font scale 1.0 the button is capped at 300dp and two lines. At 1.3 or above it
            // has no width cap and no line limit.
            BkIconButton(
                text = stringResource(R.string.search_ask_whatsapp),
                onClick = onAskWhatsApp,
                look = IconButtonLook.Outline(
                    border = BkColor.ink,
                    tint = BkColor.ink,
                ),
                modifier = Modifier
                    .padding(top = 22.dp)
                    // At large font scales the button may take any width; otherwise it is
                    // capped at 300dp.
                    .widthIn(max = if (largeFont) Dp.Infinity else 300.dp)
                    .testTag("search.whatsapp"),
                height = 50.dp,
                radius = 14.dp,
                maxLines = if (largeFont) Int.MAX_VALUE else 2,
            ) {
                // The button text already names the action, so the icon has no description of its
                // own.
                Icon(
                    painter = painterResource(R.drawable.ic_whatsapp),
                    contentDescription = null,
                )
            }
            Spacer(Modifier.height(BkCustomer.Spacing.xl))
        }
    }
}

/**
 * Illustration drawn in a 300×170 coordinate space and scaled to whatever box it is given:
 * the terrain, two clouds, a flag, a ground shadow and a magnifier.
 */
@Composable
fun SearchEmptyArt(modifier: Modifier = Modifier) {
    // Palette tones for the illustration.
    val terrain = BkColor.line.copy(alpha = BkColor.line.alpha * 0.8f)
    // Unlike terrain, which multiplies the line color's own alpha, these tones replace their base
    // color's alpha with a fixed value.
    val faint = BkColor.faint.copy(alpha = 0.45f)
    val sparkle = BkColor.faint.copy(alpha = 0.7f)
    val flag = BkColor.card.copy(alpha = 0.9f)
    val magnifierFill = BkColor.card.copy(alpha = 0.35f)
    // The caller's modifier comes first, so its constraints bound this 300×170dp size.
    Canvas(
        // Decorative: hidden from accessibility services.
        modifier = modifier
            .size(ART_WIDTH.dp, ART_HEIGHT.dp)
            .clearAndSetSemantics { },
    ) {
        // The two factors are computed independently. If the canvas is 300×170dp at density 2,
        // both are 2. If the box has a different aspect ratio, the art stretches to fill it rather
        // than keeping its proportions.
        val sx = size.width / ART_WIDTH
        val sy = size.height / ART_HEIGHT
        // Scaling about the origin keeps logical (0,0) at the canvas's top-left corner. The
        // default center pivot would shift the whole drawing.
        withTransform({ scale(sx, sy, pivot = Offset.Zero) }) {
            // Rolling terrain.
            drawPath(
                path = Path().apply {
                    // The first hill rises from (6,138) to a crest near (124,60) and falls back to
                    // (252,138). close() then draws the flat baseline along y=138.
                    moveTo(6f, 138f)
                    cubicTo(40f, 134f, 84f, 62f, 124f, 60f)
                    cubicTo(164f, 58f, 204f, 134f, 252f, 138f)
                    close()
                },
                color = terrain,
            )
            drawPath(
                path = Path().apply {
                    // The second, lower hill overlaps the first between x=150 and x=252. The
                    // terrain alpha is at most 0.8, so the overlapping area is drawn darker.
                    moveTo(150f, 138f)
                    cubicTo(172f, 122f, 194f, 102f, 222f, 104f)
                    cubicTo(250f, 106f, 276f, 126f, 296f, 138f)
                    close()
                },
                color = terrain,
            )
            // For width 44 at (14,96): centerY is 118 and body is 12.32, so the bar spans y 105.68
            // to 118. The bump has radius 9.24 and is centered at (31.16,104.36).
            cloud(width = 44f, x = 14f, y = 96f, color = terrain)
            cloud(width = 30f, x = 232f, y = 62f, color = terrain)

            // Sparkle dashes.
            drawPath(
                path = Path().apply {
                    // Each moveTo starts a new subpath, so the two wavy dashes are not joined. As
                    // a stroke they are drawn as lines, not filled.
                    moveTo(52f, 34f)
                    quadraticTo(56f, 28f, 60f, 34f)
                    quadraticTo(64f, 28f, 68f, 34f)
                    moveTo(70f, 24f)
                    quadraticTo(73f, 19f, 76f, 24f)
                    quadraticTo(79f, 19f, 82f, 24f)
                },
                color = sparkle,
                style = Stroke(width = 1.6f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )

            // Flag.
            drawPath(
                path = Path().apply {
                    // Two triangles sit on either side of the 3-unit gap between x=260 and x=263.
                    // The left one rises to y=96 and the right one to y=100.
                    moveTo(260f, 96f); lineTo(260f, 120f); lineTo(250f, 120f); close()
                    moveTo(263f, 100f); lineTo(263f, 120f); lineTo(273f, 120f); close()
                },
                color = flag,
            )
            // Pole stand.
            drawPath(
                path = Path().apply {
                    // The trapezoid narrows from 26 units at the top to 18 at the bottom, sitting
                    // just below the flag's base at y=120.
                    moveTo(249f, 123f); lineTo(275f, 123f); lineTo(271f, 128f); lineTo(253f, 128f)
                    close()
                },
                color = faint,
            )

            // Ground shadow (190×7 ellipse at y=148.5).
            drawOval(
                color = terrain,
                topLeft = Offset(55f, 148.5f),
                size = Size(190f, 7f),
            )

            // Magnifier.
            drawCircle(color = magnifierFill, radius = 52f, center = Offset(125f, 82f))
            drawCircle(
                color = faint,
                radius = 52f,
                center = Offset(125f, 82f),
                style = Stroke(width = 13f),
            )
            // The handle starts at offset (37,37) from the lens center, about 52.3 units away,
            // which is on the ring at 45°. The round cap adds 8.5 units beyond each end.
            drawLine(
                color = faint,
                start = Offset(162f, 119f),
                end = Offset(204f, 150f),
                strokeWidth = 17f,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Every dimension is proportional to width. The y parameter is a reference point, and the body's
 * bottom edge sits at y + width/2.
 */
private fun DrawScope.cloud(width: Float, x: Float, y: Float, color: Color) {
    // The body bar spans from centerY − body up to centerY.
    val centerY = y + width * 0.5f
    val body = width * 0.28f
    drawRoundRect(
        color = color,
        topLeft = Offset(x, centerY - body),
        size = Size(width, body),
        cornerRadius = CornerRadius(body / 2f),
    )
    // The bump's diameter is 0.42 of the width, and its left edge is 0.18 of the width in from x.
    // Its bottom is 0.1 of the width above centerY, which lies below the bar's top (0.28 of the
    // width above), so bump and bar overlap into one shape. For width 30 at (232,62), the bump's
    // center is (243.7,67.7) and radius 6.3.
    val bump = width * 0.42f / 2f
    drawCircle(
        color = color,
        radius = bump,
        center = Offset(x + width * 0.18f + bump, centerY - width * 0.1f - bump),
    )
}
