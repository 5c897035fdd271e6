/*
 * Builds the search screen's top bar as one custom layout that decides at measure time whether the
 * brand is shown. It subcomposes three slots: the back button, the sign-in pill and the brand. It
 * measures each one loosely, then checks the brand's centered span against the widths of the other
 * two before placing anything.
 */
package it.selvitro.customer.features.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.layout.SubcomposeLayout
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSignInPill

/** Test tag on the search top bar. */
internal const val TAG_SEARCH_BAR = "search.bar"

/**
 * Search top bar: a back button at the start, the sign-in pill at the end and the brand
 * centered between them, shown only when it fits without overlapping either.
 */
@Composable
private fun SearchTopBar(onBack: () -> Unit, onSignIn: () -> Unit) {
    // Resolved once during composition and captured by the back button's semantics lambda, which
    // is not a composable scope.
    val s = stringResource(R.string.common_back)
    // The horizontal page padding shrinks the incoming constraints, so maxWidth below is the width
    // inside that padding, and the 52dp minimum arrives as constraints.minHeight.
    SubcomposeLayout(
        modifier = Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = BkCustomer.Spacing.page).defaultMinSize(minHeight = 52.dp).testTag(TAG_SEARCH_BAR),
    ) { constraints ->
        val barW = constraints.maxWidth
        // Measure each slot at its intrinsic size so the brand's own width, not the bar width,
        // drives both the non-overlap test and the centering below.
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        // Minimum gap between the brand and the back button or the pill.
        val gap = 8.dp.roundToPx()
        // The back target takes the minimum touch size with the arrow at its start, so its full
        // width, not the 24dp icon, counts against the brand.
        val back = subcompose("back") {
            Box(
                modifier = Modifier.size(BkCustomer.Size.minTouch)
                    .clickable(role = Role.Button, onClick = onBack)
                    .semantics { contentDescription = s }
                    .testTag("topbar.back"),
                contentAlignment = Alignment.CenterStart,
            ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, Modifier.size(24.dp), tint = BkColor.Ink) }
        }.first().measure(loose)
        val pill = subcompose("pill") {
            // The bar's only trailing action.
            BkSignInPill(onClick = onSignIn)
        }.first().measure(loose)
        // The brand is always measured, even when it ends up not placed.
        val brand = subcompose("brand") { SearchBrandContent() }.first().measure(loose)
        // Integer division rounds down, e.g. barW 360 and brand 120 give brandLeft 120; with back
        // 48, pill 96 and gap 8px the test is 120 >= 56 and 240 <= 256, so the brand shows.
        val brandLeft = (barW - brand.width) / 2
        // Show the brand only when, centered, it clears the back button and the pill by at least one gap.
        val centered = brandLeft >= back.width + gap && brandLeft + brand.width <= barW - pill.width - gap
        // A hidden brand adds no height, so it can never make the bar taller.
        val barH = maxOf(
            constraints.minHeight, back.height, pill.height,
            if (centered) brand.height else 0,
        )
        layout(barW, barH) {
            // All slots are vertically centered on the bar.
            back.placeRelative(0, (barH - back.height) / 2)
            if (centered) brand.placeRelative(brandLeft, (barH - brand.height) / 2)
            // placeRelative mirrors x in right-to-left layouts, swapping the back button and pill
            // sides.
            pill.placeRelative(barW - pill.width, (barH - pill.height) / 2)
        }
    }
}
