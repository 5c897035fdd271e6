package it.selvitro.customer.features.transfer

import it.selvitro.customer.api.Vehicle
import kotlin.ranges.IntRange

/**
 * The accepted passenger band as a range — 1…3 for a Sedan, 4…8 otherwise.
 */
val Vehicle.paxRange: IntRange get() = if (this == Vehicle.SEDAN) 1..3 else 4..8

/** Large-luggage bag count by vehicle (3 for a Sedan, 8 otherwise). */
val Vehicle.bags: Int get() = if (this == Vehicle.SEDAN) 3 else 8
