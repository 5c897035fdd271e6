package it.selvitro.customer.features.transfer

import kotlinx.serialization.Serializable

/**
 * A trip tendered with no sign-in, remembered on this device.
 *
 * [ref] stays null until a reference is known; [confirmed] turns true once it is.
 */
@Serializable
data class GuestTender(
    val jobId: String,
    val guestToken: String,
    val ref: String? = null,
    val email: String,
    val routeLabel: String,
    val pickupIso: String,
    val confirmed: Boolean = false,
)
