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
