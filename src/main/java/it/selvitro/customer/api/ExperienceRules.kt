/*
 * Pure rules over experience offers and daily availability: which modes any offer supports, offers
 * sorted by starting price, the cheapest price overall, a calendar state per date and the slot
 * time to highlight. state() and time() both test slots with ExperienceSlot.canSell using the same
 * mode and guest count.
 */
package it.selvitro.customer.api

import it.selvitro.customer.features.product.TourDayState

/**
 * Regole pure per i moduli experience — niente I/O e niente stato mobile.
 *
 * Proietta la disponibilità giornaliera in uno stato `TourDayState` e sceglie
 * l'orario da evidenziare (vedi `time()`).
 */
object ExperienceRules {
    /** Modi offerti da almeno una delle offerte. */
    fun modes(offers: List<ExperienceOffer>): List<ExperienceMode> =
        ExperienceMode.entries.filter { mode -> offers.any { it.offers(mode) } }

    /**
     * Offerte che propongono il modo indicato, ordinate per prezzo di partenza.
     */
    fun visible(offers: List<ExperienceOffer>, mode: ExperienceMode): List<ExperienceOffer> =
        offers.filter { it.offers(mode) }.sortedBy { it.fromPrice(mode) }

    /** Minimo tra prezzi a persona e tariffe di gruppo (flag `true` se a persona). */
    fun lowest(offers: List<ExperienceOffer>): Pair<Double, Boolean>? {
        // This is the cheapest per-person shared price across all offers. Offers without one are
        // skipped, so if none has one the result is null.
        val soloMin = offers.mapNotNull { it.shared?.pricePerPerson }.minOrNull()
        // Each offer contributes its cheapest group tier. An offer with no group or an empty tier
        // list contributes nothing.
        val groupMin = offers.mapNotNull { offer -> offer.group?.tiers?.minOfOrNull { it.price } }.minOrNull()
        return when {
            // A tie goes to the per-person price: with soloMin 40.0 and groupMin 40.0 the result
            // is (40.0, true).
            soloMin != null && (groupMin == null || soloMin <= groupMin) -> soloMin to true
            groupMin != null -> groupMin to false
            else -> null
        }
    }

    /**
     * `day == null` equivale a disponibilità sconosciuta: la data risulta
     * chiusa, come le date non future e i giorni chiusi.
     */
    fun state(
        date: String,
        today: String,
        day: ExperienceDay?,
        mode: ExperienceMode,
        guests: Int,
    ): TourDayState = when {
        // Dates are compared as strings, so both must use the same fixed-width, lexicographically
        // sortable format. Today itself counts as closed.
        date <= today || day == null || day.closed -> TourDayState.CLOSED
        // One slot that can be sold for this mode and guest count makes the day FREE. An open day
        // with no such slot, or no slots at all, is FULL.
        day.slots.any { it.canSell(mode, guests) } -> TourDayState.FREE
        else -> TourDayState.FULL
    }

    /**
     * Orario dello slot da evidenziare: quello scelto se presente e ancora
     * vendibile, altrimenti il primo slot vendibile. `null` se il giorno non è
     * configurato o non espone slot vendibili.
     */
    fun time(
        chosen: String?,
        day: ExperienceDay?,
        mode: ExperienceMode,
        guests: Int,
    ): String? {
        // Unlike state(), which ignores configured, this returns null for an unconfigured day even
        // when it has sellable slots.
        if (day == null || !day.configured) return null
        // A chosen time that is missing from the slots or fails canSell falls back to the first
        // sellable slot in list order.
        return chosen?.takeIf { c -> day.slots.any { it.time == c && it.canSell(mode, guests) } }
            ?: day.slots.firstOrNull { it.canSell(mode, guests) }?.time
    }
}
