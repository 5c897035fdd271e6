/*
 * Draws a fixed 280 by 200 dp decorative suitcase. A Canvas paints back to front: background
 * blobs, a tilted oval, the ground shadow and line, a dashed trail, then the handle, body, seams
 * and wheels. Two overlaid boxes then add a map pin and a tilted tag with a key mark. Canvas
 * coordinates are scene units equal to dp, turned into pixels by drawSceneAt and drawSceneBox, so
 * the drawing scales with screen density.
 */
package it.selvitro.customer.features.trips

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkKeyMark
import it.selvitro.customer.design.MapPinGlyph

/** Illustrazione line-art di una valigia con pin di destinazione. */
@Composable
fun TripsSuitcaseArt(modifier: Modifier = Modifier) {
    // The empty clearAndSetSemantics block drops the semantics of every child, so accessibility
    // services skip the artwork. The fixed size keeps scene units matching the Box's dp.
    Box(modifier.size(280.dp, 200.dp).clearAndSetSemantics {}) {
        Canvas(Modifier.fillMaxSize()) {
            // Pixels per dp. Every scene value is multiplied by it: at density 2.5, scene x 140
            // becomes 350 px.
            val u = 1.dp.toPx()
            val outline = BkColor.ink
            val fill = BkColor.card
            val fiber = BkColor.azure
            val line = BkColor.line

            // Forme di sfondo
            drawSceneBox(u, 62f, 38f, 96f, 30f).let { (o, s) ->
                drawRoundRect(fiber.copy(alpha = 0.08f), o, s, CornerRadius(15 * u))
            }
            // Scene boxes are given by their centre: centre 244,128 with size 80x24 gives a
            // top-left corner at 204,116.
            drawSceneBox(u, 244f, 128f, 80f, 24f).let { (o, s) ->
                drawRoundRect(fiber.copy(alpha = 0.08f), o, s, CornerRadius(12 * u))
            }

            // The pivot is the oval's own centre, so the oval turns 18 degrees counterclockwise in
            // place instead of swinging around the canvas origin.
            val pivot = drawSceneAt(u, 36f, 144f)
            withTransform({ rotate(-18f, pivot) }) {
                drawSceneBox(u, 36f, 144f, 26f, 64f).let { (o, s) ->
                    drawOval(
                        fiber.copy(alpha = 0.35f), o, s,
                        style = Stroke(width = 2f * u),
                    )
                }
            }

            // Ombra a terra
            drawSceneBox(u, 140f, 192f, 200f, 8f).let { (o, s) ->
                drawRoundRect(fiber.copy(alpha = 0.10f), o, s, CornerRadius(4 * u))
            }
            // The ground line runs from x 15 to 265 with its top at y 184 and is 1 dp tall.
            drawRect(line, drawSceneAt(u, 15f, 184f), Size(250 * u, 1f * u))

            // Scia tratteggiata
            val trail = Path().apply {
                // Points are written as local values plus a 191,30 offset. The curve starts at
                // scene 205,140 and ends at 251,32, next to the pin box that starts at x 236.
                moveTo((14 + 191f) * u, (110 + 30f) * u)
                cubicTo(
                    (86 + 191f) * u, (96 + 30f) * u,
                    (10 + 191f) * u, (40 + 30f) * u,
                    (60 + 191f) * u, (2 + 30f) * u,
                )
            }
            // The dash pattern is 2 on and 6 off. With round caps, each dash is drawn as a short
            // rounded dot.
            drawPath(
                trail,
                outline,
                style = Stroke(
                    width = 2f * u,
                    cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f * u, 6 * u)),
                ),
            )

            // Maniglia
            drawSceneBox(u, 140f, 12f, 52f, 40f).let { (o, s) ->
                drawRoundRect(outline, o, s, CornerRadius(4 * u), style = Stroke(width = 2.5f * u))
            }
            // Scocca
            drawSceneBox(u, 140f, 100f, 124f, 150f).let { (o, s) ->
                drawRoundRect(fill, o, s, CornerRadius(22 * u))
                // The fill is drawn before the stroke so the outline stays on top. The stroke is
                // centred on the box edge.
                drawRoundRect(outline, o, s, CornerRadius(22 * u), style = Stroke(width = 2.5f * u))
            }
            // Cuciture
            listOf(-30f, 0f, 30f).forEach { dx ->
                drawSceneBox(u, 140f + dx, 100f, 8f, 108f).let { (o, s) ->
                    drawRoundRect(outline, o, s, CornerRadius(4 * u), style = Stroke(width = 2f * u))
                }
            }
            // Ruote
            listOf(-47f, 47f).forEach { dx ->
                drawCircle(fill, 9 * u, drawSceneAt(u, 140f + dx, 182f))
                // Wheel centres are at x 93 and 187, y 182. The fill is drawn first so it covers
                // the ground line at y 184 inside the 9 dp radius.
                drawCircle(outline, 9 * u, drawSceneAt(u, 140f + dx, 182f), style = Stroke(2.5f * u))
            }
        }
        // Pin destinazione
        Box(Modifier.offset(252.dp - 16.dp, 22.dp - 21.dp)) {
            // Subtracting 16 dp, half the 32 dp glyph size, centres the pin horizontally on scene
            // x 252.
            MapPinGlyph(BkColor.ink, 32.dp)
        }
        // Etichetta con chiave
        Box(
            Modifier
                .offset(153.dp, 80.dp)
                .size(34.dp, 52.dp)
                .rotate(-10f)
                .background(BkColor.azure.copy(alpha = 0.22f), RoundedCornerShape(6.dp))
                .border(2.dp, BkColor.ink, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // This 90 degree turn adds to the tag's -10 degrees, so the key mark appears rotated
            // 80 degrees.
            BkKeyMark(
                Modifier.rotate(90f),
                26.dp,
                12.dp,
                BkColor.ink,
            )
        }
    }
}

/**
 * Converts a centre point and size in scene units into a pixel top-left Offset and Size. Callers
 * destructure the pair as (o, s).
 */
private fun DrawScope.drawSceneBox(
    u: Float,
    sceneX: Float,
    sceneY: Float,
    width: Float,
    height: Float,
): Pair<Offset, Size> =
    Pair(
        drawSceneAt(u, sceneX - (width / 2f), sceneY - (height / 2f)),
        Size(width * u, height * u),
    )

/**
 * Scales a scene point into pixels with no centring, for pivots, circle centres and rect corners.
 */
private fun DrawScope.drawSceneAt(
    u: Float,
    sceneX: Float,
    sceneY: Float,
): Offset = Offset(sceneX * u, sceneY * u)
