/*
 * Draws the welcome map illustration inside a BoxWithConstraints scope. A Canvas first paints the
 * background, coast, roads and route from paths built from the canvas size. Labels, a driver pin,
 * a car badge and a driver chip are then placed through centeredAt at fractions of maxWidth and
 * maxHeight, so their positions scale with the box. Children are drawn in the order they are
 * emitted, so each covers the ones before it, and the bottom gradient, emitted last, lies over
 * everything beneath it.
 */
package it.selvitro.customer.features.welcome

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor

object `ComposableSingletons$WelcomeIllustrationsKt` {

    internal val `lambda$562515926`: @Composable BoxWithConstraintsScope.() -> Unit = {
        // Map background: land, coastline, roads and the highlighted route.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Width and height are canvas pixels. Passing them to coast, roads and route lets the
            // paths stretch with the box instead of using fixed coordinates.
            val width = size.width
            val height = size.height
            // Draw order sets the stacking: tinted background, then coast, then white roads, then
            // the ink route on top.
            drawRect(BkColor.faint.copy(alpha = 0.22f))
            drawPath(coast(width, height), BkColor.azure.copy(alpha = 0.28f))
            drawPath(
                roads(width, height),
                Color.White.copy(alpha = 0.95f),
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
            )
            // At 4.5 dp the route stroke is more than twice the 2 dp road stroke, so it stands out
            // over the roads. Round joins keep its corners from turning into sharp mitres.
            drawPath(
                route(width, height),
                BkColor.ink,
                style = Stroke(width = 4.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
        MapLabel(
            "Agerola",
            false,
            Modifier.centeredAt(maxWidth * 0.22f, maxHeight * 0.095f),
        )
        MapLabel(
            "Praiano",
            false,
            Modifier.centeredAt(maxWidth * 0.34f, maxHeight * 0.615f),
        )
        val driverY = maxHeight * 0.565f
        // Driver pin, anchored so its tip sits above the destination label.
        Box(
            modifier = Modifier
                .centeredAt(maxWidth * 0.82f, driverY - 22.dp)
                .size(34.dp, 44.dp)
                .background(BkColor.ink, DriverPinShape),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The white dot is 12 dp wide and sits 11 dp below the top of the 34 × 44 dp pin.
            // TopCenter centres it horizontally. The pin point is driverY minus 22 dp and the
            // Positano label point is driverY plus 20 dp, so the two always stay 42 dp apart. For
            // example, a maxHeight of 300 dp gives driverY = 169.5 dp, a pin point of 147.5 dp and
            // a label point of 189.5 dp.
            Box(
                modifier = Modifier
                    .padding(top = 11.dp)
                    .size(12.dp)
                    .background(Color.White, CircleShape),
            )
        }
        MapLabel(
            "Positano",
            true,
            Modifier.centeredAt(maxWidth * 0.84f, driverY + 20.dp),
        )
        val badgeShape = RoundedCornerShape(11.dp)
        Box(
            modifier = Modifier
                .centeredAt(maxWidth * 0.27f, maxHeight * 0.45f)
                .size(38.dp)
                .shadow(5.dp, badgeShape, ambientColor = BkColor.line2, spotColor = BkColor.line2)
                .background(BkColor.ink, badgeShape)
                .border(2.5.dp, Color.White, badgeShape),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription makes accessibility services skip this purely decorative
            // car icon.
            Icon(
                Icons.Filled.DirectionsCar,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.White,
            )
        }
        DriverChip(Modifier.centeredAt(maxWidth * 0.5f, maxHeight * 0.235f))
        // Fade the bottom of the map into the card background.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(maxHeight * 0.24f)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            BkColor.card.copy(alpha = 0.0f),
                            BkColor.card,
                        ),
                    ),
                ),
        )
    }
}
