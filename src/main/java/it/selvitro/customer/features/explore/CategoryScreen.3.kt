/*
 * Draws a category top bar with a back button at the start, the title beside it, a brand lockup
 * centred when room allows, and a sign-in pill at the end. The back button, pill and brand are
 * measured first at their natural sizes. Then the title's unwrapped width decides whether the
 * brand is shown. If it is, the title stays on one line and its font shrinks to fit before the
 * brand; if not, the title wraps in the space between the back button and the pill. Placement uses
 * these measurements directly, and the port helper only forwards a port's slug to its callback.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.NearPort
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSignInPill
import kotlin.comparisons.maxOf
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

// This file holds part of the explore category screen: a port click helper and the category top bar.
private fun nearPortsRowPortClick(onClick: (String) -> Unit, port: NearPort) =
    onClick(port.slug)

@Composable
fun CategoryTopBar(title: String, onBack: () -> Unit, onSignIn: () -> Unit) {
    val backDesc = stringResource(R.string.common_back)
    val measurer = androidx.compose.ui.text.rememberTextMeasurer()
    val titleStyle = androidx.compose.ui.text.TextStyle(
        color = BkColor.Ink,
        fontSize = 20.sp,
        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
    )
    SubcomposeLayout(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = BkCustomer.Spacing.page)
            .defaultMinSize(minHeight = 56.dp)
            .testTag("category.bar")
    ) { constraints ->
        val width = constraints.maxWidth
        // Clearing the minimums lets each child measure at its own size instead of being stretched
        // to the bar's 56dp minimum height.
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val gapPx = 8.dp.roundToPx()
        val back = subcompose("back") {
            Box(
                modifier = Modifier
                    .size(BkCustomer.Size.minTouch)
                    .clickable(
                        role = androidx.compose.ui.semantics.Role.Button,
                        onClick = onBack
                    )
                    .semantics { contentDescription = backDesc }
                    .testTag("topbar.back"),
                contentAlignment = Alignment.CenterStart
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    null,
                    Modifier.size(24.dp),
                    tint = BkColor.Ink
                )
            }
        }.first().measure(looseConstraints)
        val pill = subcompose("pill") {
            BkSignInPill(onClick = onSignIn)
        }.first().measure(looseConstraints)
        val brand = subcompose("brand") {
            BkLogoLockup(size = BkLogoLockupSize.Sm)
        }.first().measure(looseConstraints)
        // Measures the title once at full font size on a single line, which gives its natural
        // width before the Text itself is composed.
        val titleW = measurer.measure(AnnotatedString(title), titleStyle, softWrap = false, maxLines = 1).size.width
        val center = width / 2
        // This is the room the title has before the brand, after the back button and one gap. For
        // example, width 400, brand 100, back 48 and gap 8 give 200 - 50 - 48 - 8 = 94.
        val brandStart = center - brand.width / 2 - back.width - gapPx
        // The brand is shown only if its right edge clears the pill plus a gap, and the title,
        // shrunk to 65%, fits before it. Continuing the example with pill 80 and title 120: 250 <=
        // 312 and 78 <= 94, so the brand fits.
        val brandFits = center + brand.width / 2 <= width - pill.width - gapPx && titleW * 0.65f <= brandStart
        // Here 94 / 120 gives a scale of about 0.78 for the font. The coercion keeps an empty
        // title from dividing by zero, and the min keeps short titles at full size.
        val fitScale = if (brandFits) min(1f, brandStart.toFloat() / titleW.coerceAtLeast(1)) else 1f
        // Without the brand, the title gets the full span between the back button and the pill,
        // less two gaps, clamped at zero.
        val titleMaxWidth = if (brandFits) brandStart else (width - back.width - pill.width - gapPx * 2).coerceAtLeast(0)
        val titleP = subcompose("title") {
            Text(
                title,
                modifier = Modifier.semantics { heading() },
                style = titleStyle.copy(fontSize = titleStyle.fontSize * fitScale),
                softWrap = !brandFits,
                maxLines = if (brandFits) 1 else Int.MAX_VALUE
            )
        }.first().measure(Constraints(maxWidth = titleMaxWidth))
        // A hidden brand adds nothing to the height, so it cannot make the bar taller.
        val height = maxOf(constraints.minHeight, back.height, pill.height, titleP.height, if (brandFits) brand.height else 0)
        layout(width, height) {
            back.placeRelative(0, (height - back.height) / 2)
            // The title starts right after the back slot. The gap is kept only at its far end
            // through titleMaxWidth.
            titleP.placeRelative(back.width, (height - titleP.height) / 2)
            // The brand is centred on the full width, the same centre the fit test used.
            // placeRelative mirrors all positions in right-to-left layouts.
            if (brandFits) brand.placeRelative((width - brand.width) / 2, (height - brand.height) / 2)
            pill.placeRelative(width - pill.width, (height - pill.height) / 2)
        }
    }
}
