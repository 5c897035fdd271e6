/*
 * Draws the trips loading placeholder: a tall hero card, a short label bar and three detail cards,
 * all made of rounded grey bars. Every bar reads one shared float state that positions a highlight
 * band, so the shimmer sweeps across all bars in step. When system animations are off, that state
 * is pinned to a sentinel value that the drawing code treats as no shimmer.
 */
package it.selvitro.customer.features.trips

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer

/**
 * Trips skeleton: a hero card placeholder, a small label, and a few
 * detail-card placeholders, sweeping a shimmer when motion is enabled. The
 * region stays one accessibility node labelled with the loading string.
 */
@Composable
fun TripsSkeleton(
    strings: Strings,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Honor the system animations setting: with animator scale 0 the shimmer
    // is skipped and the skeleton shows as a still block.
    val animate = remember(context) {
        // The default of 1f counts a missing setting as animations on. The result is remembered
        // per context, so a change to the setting is not picked up while the same context stays in
        // place.
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) != 0f
    }
    // Both branches yield a State<Float>. Bone reads it only inside its draw lambda, so each
    // animation frame redraws the bars without recomposing this tree.
    val phase =
        if (animate) {
            val transition = rememberInfiniteTransition(label = "skeleton")
            // The value runs linearly from -1 to 1.2 over 1500 ms, then jumps back. At -1 the band
            // spans -1 to -0.5 of a bar's width, and at 1.2 it starts past the right edge, so each
            // sweep begins and ends out of sight.
            transition.animateFloat(
                initialValue = -1f,
                targetValue = 1.2f,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(durationMillis = 1500, easing = LinearEasing),
                        repeatMode = RepeatMode.Restart,
                    ),
                label = "phase",
            )
        } else {
            // -2 is below the -1.5 cutoff in Bone, so no highlight is ever drawn. The animate
            // branch stays stable because animate is remembered.
            remember { mutableFloatStateOf(-2f) }
        }

    val loadingLabel = strings.get(R.string.common_loading)
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clearAndSetSemantics {
                    // This replaces the semantics of all the bars below, so a screen reader
                    // announces only the loading label.
                    contentDescription = loadingLabel
                }
                .testTag("trips.skeleton"),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        horizontalAlignment = Alignment.Start,
    ) {
        // Hero-shaped placeholder.
        SkeletonCard(height = 172.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Bone(phase, width = null, height = 62.dp, radius = BkCustomer.Radius.tile)
                Bone(phase, width = 200.dp, height = 12.dp)
                Bone(phase, width = 150.dp, height = 12.dp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Bone(phase, width = 84.dp, height = 24.dp, radius = 12.dp)
                    Bone(phase, width = 96.dp, height = 24.dp, radius = 12.dp)
                }
            }
        }
        Bone(
            phase,
            width = 130.dp,
            height = 14.dp,
            modifier = Modifier.padding(top = BkCustomer.Spacing.m),
        )
        // The three detail placeholders are identical.
        repeat(3) {
            SkeletonCard(height = 96.dp) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Bone(phase, width = 56.dp, height = 56.dp, radius = BkCustomer.Radius.tile)
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Bone(phase, width = 150.dp, height = 12.dp)
                        Bone(phase, width = 100.dp, height = 12.dp)
                    }
                    // The weighted spacer takes the leftover width, pushing the last pill to the
                    // row's end.
                    Spacer(Modifier.weight(1f))
                    Bone(phase, width = 70.dp, height = 24.dp, radius = 12.dp)
                }
            }
        }
    }
}

@Composable
private fun SkeletonCard(
    height: Dp,
    content: @Composable () -> Unit,
) {
    // Padding is applied after the fixed height, so the 16 dp inset is taken out of that height
    // rather than added to it.
    Box(
        modifier =
            Modifier.fillMaxWidth().height(height).tripCard().padding(16.dp),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * A single rounded placeholder bar. A null width makes it fill the available width.
 */
@Composable
private fun Bone(
    phase: State<Float>,
    height: Dp,
    width: Dp? = null,
    radius: Dp = 6.dp,
    modifier: Modifier = Modifier,
) {
    val base = BkColor.bg2
    val highlight = BkColor.card.copy(alpha = 0.75f)
    val shape = RoundedCornerShape(radius)
    Box(
        modifier =
            modifier
                .then(
                    if (width != null) Modifier.size(width = width, height = height)
                    else Modifier.fillMaxWidth().height(height),
                )
                .clip(shape)
                .background(base)
                .drawWithContent {
                    // The base background is already drawn beneath. The shimmer is painted on top
                    // and stays inside the rounded outline because clip comes earlier in the
                    // chain.
                    drawContent()
                    val frac = phase.value
                    // This returns early only for the sentinel set when animations are off.
                    // Animated values never drop below -1.
                    if (frac < -1.5f) return@drawWithContent // animations disabled: no shimmer
                    val band = size.width * 0.5f
                    // For example, with a 200 px bar and a phase of 0.2, the center is 40 and the
                    // band is 100. The gradient runs from x 40 to x 140 and is brightest at 90.
                    // Outside that span the clamped transparent ends leave the base colour
                    // visible.
                    val center = frac * size.width
                    drawRect(
                        brush =
                            Brush.linearGradient(
                                colors = listOf(Color.Transparent, highlight, Color.Transparent),
                                start = Offset(center, 0f),
                                end = Offset(center + band, 0f),
                            ),
                    )
                },
    )
}
