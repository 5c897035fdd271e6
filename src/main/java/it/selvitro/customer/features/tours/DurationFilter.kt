/*
 * Filters tour items by length: ALL keeps everything, HALF keeps half-day items, and FULL keeps
 * items that are not half-day and have a known duration.
 */
package it.selvitro.customer.features.tours

import it.selvitro.customer.api.TourItem

// ── Duration filter ───────────────────────────────────────────────────────────

enum class DurationFilter {
    ALL,
    HALF,
    FULL;

    fun matches(item: TourItem): Boolean = when (this) {
        ALL  -> true
        HALF -> item.halfDay
        // An item that is not half-day but has a null duration matches only ALL.
        FULL -> !item.halfDay && item.duration != null
    }

    /**
     * Choosing the active filter again resets it, e.g. HALF.toggled(HALF) is ALL.
     */
    fun toggled(target: DurationFilter): DurationFilter =
        if (this == target) ALL else target
}
