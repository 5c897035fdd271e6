/*
 * Turns trip suggestions into display pieces for a section: cards with deduplicated images, a
 * section subtitle joining area and date window, a compact duration string, a card subtitle
 * dropped when it restates the duration, and an uppercase kicker label. cards walks items in order
 * and shares one set of used image URLs, so earlier items claim an image before later ones. kicker
 * reuses duration, so both show the same format.
 */
package it.selvitro.customer.features.trips

import it.selvitro.customer.R
import it.selvitro.customer.api.TripSuggestions
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.tripdetail.TripDetailText
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.RemoteImage
import it.selvitro.customer.features.auth.TripTypeIcon
import it.selvitro.customer.format.Money

/**
 * Formatta i suggerimenti "utili".
 */
object TripUseful {

    /** Una card pronta al rendering: item + immagine già scelta (anti-doppioni). */
    data class Card(val item: TripSuggestions.Item, val imageUrl: String?)

    /**
     * Card utili deduplicate per immagine: l'immagine dell'hero non si ripete,
     * e nemmeno tra suggerimenti diversi. Un item la cui immagine è già usata
     * ne prende una libera dal proprio elenco `images`; se non ne ha, viene
     * scartato. Un item senza immagine resta una card testuale (icona).
     */
    fun cards(suggestions: TripSuggestions, heroImage: String? = null): List<Card> {
        val used = mutableSetOf<String>()
        /**
         * Seeding the set with the hero image sends any item whose main image equals it to its
         * alternates.
         */
        if (heroImage != null) used.add(heroImage)
        return TripDetailText.suggestionItems(suggestions).mapNotNull { item ->
            when {
                item.imageUrl == null -> Card(item, null)
                // add returns false when the URL is already taken, so the first item keeps it and
                // later ones try their own images list; with no free alternate the branch yields
                // null and mapNotNull drops the item.
                used.add(item.imageUrl) -> Card(item, item.imageUrl)
                else -> item.images.orEmpty()
                    .filterNotNull()
                    .firstOrNull { it !in used }
                    ?.also { used.add(it) }
                    ?.let { Card(item, it) }
            }
        }
    }

    /** Sottotitolo della sezione: zona · finestra di date (null se nessuno dei due). */
    fun subtitle(suggestions: TripSuggestions, s: Strings): String? {
        val area = TripDetailText.suggestionsSubtitle(suggestions, s)
        val win = suggestions.window?.let { TripDates.range(it.from, it.to, s.language) }
        // Both parts null gives an empty string, which becomes null so no subtitle row is shown.
        return listOfNotNull(area, win).joinToString(" · ").ifEmpty { null }
    }

    /**
     * Durata leggibile ("45m", "2h", "2h 30m"); null se assente o non positiva.
     */
    fun duration(minutes: Int?): String? {
        if (minutes == null || minutes <= 0) return null
        val h = minutes / 60
        // For example 150 gives h 2 and m 30, so "2h 30m"; 45 gives "45m"; 120 gives "2h".
        val m = minutes % 60
        return when {
            h == 0 -> "${m}m"
            m == 0 -> "${h}h"
            else -> "${h}h ${m}m"
        }
    }

    /**
     * Sottotitolo pulito per la card: mai ripete la durata già mostrata in
     * kicker. Se contiene anche altro (costo, categoria) lo tiene; se è solo
     * la durata, niente riga.
     */
    fun subtitle(item: TripSuggestions.Item): String? {
        val raw = item.subtitle?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val dur = item.durationMinutes
        if (dur != null && dur > 0) {
            val h = dur / 60
            // Lowercasing and removing spaces lets "2 Ore" match as "2ore"; the leading non-digit
            // group keeps "12h" from matching an h of 2.
            val norm = raw.lowercase().replace(" ", "")
            val hoursMentioned = h > 0 && Regex(
                "(^|[^0-9])" + h + "(h|ore|ora|std|hours|hour|heures|heure|stunden|stunde)"
            ).containsMatchIn(norm)
            // Minutes are checked only under an hour; for 150 only hour forms of 2 are searched,
            // and any match drops the whole subtitle.
            val minutesMentioned = h == 0 &&
                Regex("(^|[^0-9])" + dur + "(m|min)").containsMatchIn(norm)
            if (hoursMentioned || minutesMentioned) return null
        }
        return raw
    }

    /** Etichetta kicker della card: verticale localizzata + durata se presente. */
    fun kicker(item: TripSuggestions.Item, s: Strings): String {
        // Any kind other than transfer or boat, including null, gets the tour label.
        val label = when (item.kind) {
            "transfer" -> s.get(R.string.trips_vertical_transfer)
            "boat" -> s.get(R.string.trips_vertical_boat)
            else -> s.get(R.string.trips_vertical_tour)
        }
        val dur = duration(item.durationMinutes)
        // uppercase also turns the duration "45m" into "45M".
        return listOfNotNull(label, dur).joinToString(" · ").uppercase()
    }
}

/*
 * Renders a suggestion strip for a trip. TripUsefulStrip gets its card list from TripUseful.cards,
 * built from the suggestions and the hero image. It then draws a heading row, an optional subtitle
 * and a horizontally scrolling row of UsefulCard items. Each card shows a remote photo when it has
 * an image URL, and otherwise a placeholder icon chosen by vertical from the item's kind.
 * boldPrice restyles the amount inside the formatted price line. Taps leave only through onItem
 * and onSeeAll, and the carousel's scroll state is the only state kept here.
 */
/**
 * "Useful for your trip" strip: a heading with an optional "See all" link, an optional subtitle and a
 * horizontal carousel of suggestion cards. Renders nothing when there are no cards.
 */
@Composable
internal fun TripUsefulStrip(
    suggestions: TripSuggestions,
    heroImage: String?,
    s: Strings,
    /** "See all" target; the link is hidden when null. */
    onSeeAll: (() -> Unit)?,
    onItem: (TripSuggestions.Item) -> Unit,
) {
    // The card list is rebuilt from suggestions and heroImage on each recomposition. An empty list
    // returns before the Column, so the strip adds no heading, padding or gap to the screen.
    val cards = TripUseful.cards(suggestions, heroImage)
    if (cards.isEmpty()) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = BkCustomer.Spacing.m)
            .testTag("trips.useful"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take all width the link leaves, which pushes "See all" to
            // the trailing edge. The heading semantics let accessibility services jump to the
            // strip.
            Text(
                s.get(R.string.trip_suggestions_title),
                modifier = Modifier.weight(1f).semantics { heading() },
                style = TextStyle(color = BkColor.Ink, fontSize = 24.sp, fontWeight = FontWeight.Bold),
            )
            // Trailing "See all" link, only when a target is given.
            if (onSeeAll != null) {
                // The modifier order matters here. clip comes before clickable, so the ripple
                // stays inside the rounded corners. padding comes after clickable, so the padding
                // is part of the tappable area and enlarges the touch target beyond the text.
                Text(
                    s.get(R.string.common_see_all),
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(role = Role.Button, onClick = onSeeAll)
                        .testTag("trips.useful.seeAll")
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                    style = TextStyle(color = BkColor.Azure2, fontSize = 17.sp, fontWeight = FontWeight.Medium),
                )
            }
        }
        // The strip-level subtitle uses the two-argument overload. When it returns null, no Text
        // is emitted and the 6dp spacedBy gap it would add is skipped too.
        TripUseful.subtitle(suggestions, s)?.let { subtitle ->
            Text(subtitle, style = TextStyle(color = BkColor.Muted, fontSize = 16.sp))
        }
        // Horizontal carousel of cards.
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each card's click lambda captures its own card, so onItem receives exactly the item
            // that was tapped.
            cards.forEach { card -> UsefulCard(card, s) { onItem(card.item) } }
        }
    }
}

/** One card: photo (or a trip-type icon), kind kicker, title up to 3 lines, subtitle up to 2 lines, price. */
@Composable
private fun UsefulCard(card: TripUseful.Card, strings: Strings, onClick: () -> Unit) {
    // Here s names the suggestion item, while the Strings instance is passed as strings.
    val s = card.item
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    // heightIn sets only a minimum of 280dp, so longer text can make one card taller than another.
    // The carousel's Alignment.Top keeps their tops level. clip comes before background, border
    // and clickable, so all three follow the rounded shape.
    Column(
        Modifier
            .width(200.dp)
            .heightIn(min = 280.dp)
            .clip(shape)
            .background(BkColor.Card, shape)
            .border(1.dp, BkColor.Line, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("trips.useful.${s.slug}"),
        verticalArrangement = Arrangement.Top,
    ) {
        // Photo at a 200:152 aspect; the card's clip rounds its top corners.
        val imageModifier = Modifier.fillMaxWidth().aspectRatio(200f / 152f)
        // Both branches use the same imageModifier, so a card without a photo keeps the same
        // 200:152 image slot and its text starts at the same height.
        if (card.imageUrl != null) {
            RemoteImage(card.imageUrl, imageModifier.testTag("trips.useful.photo"))
        } else {
            Box(imageModifier.background(BkColor.Card2), contentAlignment = Alignment.Center) {
                // vertical maps the item's kind string onto the icon set used for trip types.
                TripTypeIcon(vertical(s.kind), 34.dp, tint = BkColor.Faint)
            }
        }

        Column(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Kind kicker — azure, single line.
            Text(
                TripUseful.kicker(s, strings),
                maxLines = 1,
                style = TextStyle(
                    color = BkColor.Azure2,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                ),
            )
            // Title — semibold ink, up to 3 lines.
            Text(
                TripDetailText.suggestionTitle(s, strings).orEmpty(),
                maxLines = 3,
                style = TextStyle(color = BkColor.Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            )
            // Subtitle on its own muted caption line, up to 2 lines.
            TripUseful.subtitle(s)?.let {
                // This is the item-level subtitle overload. A null result drops the line along
                // with its 5dp gap.
                Text(it, maxLines = 2, style = TextStyle(color = BkColor.Muted, fontSize = 14.sp))
            }
            // When priceLine returns null, the card shows no price row at all.
            TripDetailText.priceLine(s, strings)?.let { price ->
                Text(boldPrice(price, s, strings), style = TextStyle(color = BkColor.Muted, fontSize = 15.sp))
            }
        }
    }
}

/** Bolds the price amount, in ink, where it appears within the formatted price line. */
private fun boldPrice(line: String, s: TripSuggestions.Item, strings: Strings): AnnotatedString {
    // The amount is formatted with the same Money.eur call and language, so it can be found
    // verbatim in the price line. When priceFrom is null, amount is null as well.
    val amount = s.priceFrom?.let { Money.eur(it, strings.language) }
    // indexOf returns the first match, or -1 when the amount is absent from the line. For example,
    // "From €45" with amount "€45" gives 5.
    val range = amount?.let { line.indexOf(it) } ?: -1
    // A missing price or an unmatched amount falls back to the whole line without styling.
    if (amount == null || range < 0) return AnnotatedString(line)
    return buildAnnotatedString {
        append(line.substring(0, range))
        withStyle(SpanStyle(color = BkColor.Ink, fontWeight = FontWeight.Bold)) { append(amount) }
        // The suffix starts at range plus the amount's length. In the "From €45" example that is 5
        // + 3 = 8, which gives an empty string when the amount ends the line.
        append(line.substring(range + amount.length))
    }
}

/**
 * The match is exact and case-sensitive: only "transfer" and "boat" get their own verticals, and
 * every other kind falls back to TOUR.
 */
private fun vertical(kind: String) = when (kind) {
    "transfer" -> TripSummary.Vertical.TRANSFER
    "boat" -> TripSummary.Vertical.BOAT
    else -> TripSummary.Vertical.TOUR
}
