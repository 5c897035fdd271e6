/*
 * Holds a transfer quote that kotlinx.serialization can encode and decode as a plain data class.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Every field except priced has a default, so a decoded payload may omit any of them: nullable
 * ones become null and withinTenderWindow becomes false.
 */
@Serializable
data class TransferQuote(
    val priced: Boolean,
    val vehicle: Vehicle? = null,
    val vehicleLabel: String? = null,
    val requestedVehicle: Vehicle? = null,
    val vehicleUpgraded: Boolean? = null,
    val base: Double? = null,
    val surchargeApplied: Boolean? = null,
    val surchargeAmount: Double? = null,
    val total: Double? = null,
    val deposit: Double? = null,
    val balance: Double? = null,
    val withinTenderWindow: Boolean = false,
)
