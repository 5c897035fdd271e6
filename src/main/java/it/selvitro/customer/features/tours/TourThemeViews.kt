/*
 * Renders the theme filter for the tours screen: a scrolling chip row, an introduction card for
 * the active theme, and a list of boat offers for it. ThemeChips orders the themes with
 * TourLogic.selectedFirst and turns each tap into either a new key or null, which it passes up
 * through onSelect. The caller owns the selected key and passes it back in, so the chips hold no
 * selection of their own. ThemeChip and ThemeNote both get their glyph from themeIcon, so a theme
 * shows the same icon in both places. ThemeBoatsSection draws one ThemeBoatRow per card and
 * reports taps through onOpen with that card.
 */
package it.selvitro.customer.features.tours

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Waves
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ThemeBoatSection
import it.selvitro.customer.api.TourTheme
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkRowChevron
import it.selvitro.customer.design.RemoteImage
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.explore.RowsCard

/** Icon for a theme key, with a generic fallback for unknown keys. */
internal fun themeIcon(key: String): ImageVector = when (key) {
    "borghi-panorami" -> Icons.Outlined.PhotoCamera
    "mare-isole" -> Icons.Outlined.Waves
    "vulcani-natura" -> Icons.Outlined.Landscape
    "cibo-vino" -> Icons.Outlined.Restaurant
    "citta-arte" -> Icons.Outlined.LocationCity
    "famiglie" -> Icons.Outlined.FamilyRestroom
    "romantico" -> Icons.Outlined.FavoriteBorder
    "archeologia" -> Icons.Outlined.AccountBalance
    else -> Icons.Outlined.AutoAwesome
}

/**
 * Horizontal-scrolling theme chips. Tapping one selects it; tapping the active one clears
 * the selection, so at most one is active. Two states:
 *  - **off**: `card` pill with a `line2` hairline, muted count.
 *  - **on**: dark `ink` pill, white text, and an x-in-circle on the right for removal.
 */
@Composable
internal fun ThemeChips(
    themes: List<TourTheme>,
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    // An empty theme list renders nothing at all, so no padded, empty scroll strip takes up space.
    if (themes.isEmpty()) return
    // This state is remembered across recompositions and is shared with the LaunchedEffect below,
    // which resets it.
    val scroll = rememberScrollState()
    // The selected theme is listed first; scroll back to the start so it stays in view.
    LaunchedEffect(selected) { if (selected != null) scroll.animateScrollTo(0) }
    // Padding comes after horizontalScroll, so the page inset is part of the scrolled content: the
    // first chip starts inset but can scroll out to the screen edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scroll)
            .padding(horizontal = BkCustomer.Spacing.page)
            .testTag("tours.themes"),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TourLogic.selectedFirst(themes, selected).forEach { theme ->
            val isOn = theme.key == selected
            // A tap toggles the chip. If "famiglie" is active, tapping it sends null and tapping
            // "romantico" sends "romantico", so at most one key is ever active.
            ThemeChip(theme, isOn) { onSelect(if (isOn) null else theme.key) }
        }
    }
}

/** Theme filter chip. */
@Composable
internal fun ThemeChip(theme: TourTheme, selected: Boolean, onClick: () -> Unit) {
    // The strings helper builds the plural tour count that is read out by the spoken label below.
    val s = rememberStrings()
    // Spoken label: theme name and tour count; the active chip adds the remove hint so
    // clearing it is discoverable without the visual x.
    val labelKey = if (selected) {
        "${theme.name}, ${s.count(theme.count, R.string.tourgrp_tours_count_one, R.string.tourgrp_tours_count)}. ${s.get(R.string.tourgrp_theme_remove)}"
    } else {
        "${theme.name}, ${s.count(theme.count, R.string.tourgrp_tours_count_one, R.string.tourgrp_tours_count)}"
    }
    // This shape is used for clip, background and border alike, so all three share the same pill
    // outline.
    val shape = CircleShape
    // The icon and the name use this colour, but the count picks its own, dimmer colour.
    val fg = if (selected) Color.White else BkColor.ink
    // The outer Box is the touch target and may be taller than the chipHeight pill inside it.
    // Click handling and semantics sit here, so the whole enlarged area responds and is read as
    // one button.
    Box(
        modifier = Modifier
            // Minimum touch height around the visible chip.
            .sizeIn(minHeight = BkCustomer.Size.minTouch)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                // The `this.` qualifier is required because the `selected` parameter shadows the
                // semantics property inside this lambda. Without it, the code would try to assign
                // to the parameter.
                this.selected = selected
                // The descendants are merged and both icons have null descriptions, so this label
                // is the only text that is announced for the chip.
                contentDescription = labelKey
            }
            .testTag("tours.theme.${theme.key}"),
        contentAlignment = Alignment.Center,
    ) {
        // The pill is a fixed chipHeight and is centred in the possibly taller touch Box. Clip
        // comes before background so the fill follows the circle shape.
        Row(
            modifier = Modifier
                .height(BkCustomer.Size.chipHeight)
                .clip(shape)
                .background(if (selected) BkColor.ink else BkColor.card, shape)
                .border(1.dp, if (selected) BkColor.ink else BkColor.line2, shape)
                .padding(start = 10.dp, end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative; the merged label already names the theme.
            Icon(
                imageVector = themeIcon(theme.key),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = fg,
            )
            Text(
                text = theme.name,
                style = TextStyle(
                    color = fg,
                    fontSize = BkCustomer.Type.chip,
                    fontWeight = FontWeight.SemiBold,
                ),
                maxLines = 1,
            )
            // The visible count is the bare number, while the spoken label uses the pluralised
            // phrase.
            Text(
                text = theme.count.toString(),
                style = TextStyle(
                    color = if (selected) Color.White.copy(alpha = 0.8f) else BkColor.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            // The x is only a visual cue and has no click handler of its own. Tapping anywhere on
            // an active chip clears it through the shared onClick.
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .background(Color.White.copy(alpha = 0.18f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Theme introduction card: optional headline in ink and optional sub-line in muted.
 * Nothing is shown when the theme has neither.
 */
@Composable
internal fun ThemeNote(theme: TourTheme) {
    // The card is skipped only when both texts are null. A theme with just a note still shows a
    // card with a single muted line.
    if (theme.blurb == null && theme.note == null) return
    // One accent colour drives three layers: 8% alpha for the card fill, 14% for the icon tile,
    // and full strength for the icon tint.
    val accent = BkCustomer.Colors.amberText
    val shape = RoundedCornerShape(13.dp)
    // The first padding insets the card from the page edges before the clip and background, so the
    // tint stops at the inset. The second padding spaces the content inside the tinted area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page)
            .clip(shape)
            .background(accent.copy(alpha = 0.08f), shape)
            .padding(horizontal = 12.dp, vertical = 9.dp)
            .testTag("tours.themeNote"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(accent.copy(alpha = 0.14f), RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = themeIcon(theme.key),
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = accent,
            )
        }
        // Weight gives the text column all remaining width, so long texts wrap instead of pushing
        // the icon tile aside.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // Each line is drawn on its own, so either can be missing without leaving an empty
            // gap.
            theme.blurb?.let {
                Text(
                    text = it,
                    style = TextStyle(
                        color = BkColor.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
            theme.note?.let {
                Text(
                    text = it,
                    style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
                )
            }
        }
    }
}

/**
 * Boat offers for the active theme: a boat group header with the card count, then one
 * row per card inside a rows card.
 */
@Composable
internal fun ThemeBoatsSection(
    section: ThemeBoatSection,
    onOpen: (ThemeBoatSection.Card) -> Unit,
) {
    Column(
        modifier = Modifier.testTag("tours.themeBoats"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header count is cards.size, so it always matches the number of rows drawn below it.
        GroupHeader(GroupIcon.BOAT, section.heading, null, section.cards.size)
        RowsCard {
            // A divider is drawn only before rows after the first, so three cards get two
            // dividers.
            section.cards.forEachIndexed { index, card ->
                if (index > 0) RowDivider()
                // The lambda captures this card, so onOpen receives the exact card whose row was
                // tapped.
                ThemeBoatRow(card) { onOpen(card) }
            }
        }
    }
}

/** One boat offer: image, title, departure and boat count, starting price and a chevron. */
@Composable
private fun ThemeBoatRow(card: ThemeBoatSection.Card, onClick: () -> Unit) {
    val s = rememberStrings()
    // Clickable comes before padding, so the 12.dp margin is tappable too. The test tag joins the
    // departure slug and the destination to tell rows apart.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(12.dp)
            .testTag("tours.themeBoat.${card.departure.slug}.${card.destination}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The image is a fixed 64.dp square with rounded corners, so rows keep the same height
        // whatever the source image is.
        RemoteImage(
            url = card.imageUrl,
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(12.dp)),
        )
        // The weighted middle column takes the width left over after the image, the price column
        // and the chevron.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = card.title,
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                maxLines = 2,
            )
            // The route and the fleet size are joined with a middle dot. A count of 1 uses the
            // singular boats string and any other count uses the plural one.
            val route = s.get(R.string.tourmeta_from_place, card.departure.short)
            val fleet = s.count(card.boats, R.string.tours_offers_boats_one, R.string.tours_offers_boats)
            Text(
                text = "$route · $fleet",
                style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // A missing fromPrice draws no price label, so no amount is shown that the card
            // does not carry.
            card.fromPrice?.let { price ->
                Text(
                    text = s.get(
                        R.string.tourgrp_from_price,
                        TourLogic.money(price, s),
                    ),
                    style = TextStyle(
                        color = BkColor.ink,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
            // A fixed caption under the price states what the price applies to.
            Text(
                text = s.get(R.string.tours_offers_per_group),
                style = TextStyle(
                    color = BkColor.muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
        // The chevron follows the price column as the last item in the row.
        BkRowChevron()
    }
}
