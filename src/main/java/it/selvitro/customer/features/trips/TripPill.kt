package it.selvitro.customer.features.trips

import it.selvitro.customer.design.PillTone

/**
 * A status pill on a trip card — decoupled from the `Strings` lookup.
 */
data class TripPill(val text: String, val tone: PillTone, val icon: TripPillIcon)
