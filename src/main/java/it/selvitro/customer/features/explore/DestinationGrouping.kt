/*
 * Tells whether a destination payload should be shown grouped by kind, returning true only when at
 * least one of the nine grouped lists has an entry.
 */
package it.selvitro.customer.features.explore

import it.selvitro.customer.api.DestinationPayload

object DestinationGrouping {
    /** True when `grouped` carries at least one kind. */
    fun usesGroups(payload: DestinationPayload): Boolean {
        // A missing grouped block counts the same as one whose lists are all empty.
        val g = payload.grouped ?: return false
        return g.guided.isNotEmpty() || g.driver.isNotEmpty() || g.experiences.isNotEmpty() ||
            g.boats.isNotEmpty() || g.transfers.isNotEmpty() || g.stopovers.isNotEmpty() ||
            g.stays.isNotEmpty() || g.rentals.isNotEmpty() || g.services.isNotEmpty()
    }
}
