/*
 * Models the decoded reply to claiming a booking by reference: a required state, with preview and
 * trip read through custom serializers.
 */
package it.selvitro.customer.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Outcome of claiming a booking by its reference. */
@Serializable
data class ClaimByReference(
    val state: State,
    @Serializable(with = TolerantPreview::class)
    val preview: BookingPreview? = null,
    @Serializable(with = TolerantTrip::class)
    val trip: TripSummary? = null,
    val verify: String? = null,
    val target: String? = null,
) {
    /**
     * Each constant decodes from the snake_case name in its SerialName, so by default an unlisted
     * name fails decoding.
     */
    @Serializable
    enum class State {
        @SerialName("claimable") CLAIMABLE,
        @SerialName("needs_verification") NEEDS_VERIFICATION,
        @SerialName("already_yours") ALREADY_YOURS,
        @SerialName("claimed") CLAIMED,
    }
}
