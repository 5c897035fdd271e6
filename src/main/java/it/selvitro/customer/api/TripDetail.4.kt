/*
 * Holds a trip's chat, crew and guest data as kotlinx.serialization classes; every property has a
 * default, so fields missing from the input decode as null or an empty crew list.
 */
package it.selvitro.customer.api

@kotlinx.serialization.Serializable
data class TripDetail(
    val chat: Chat? = null,
    val crew: List<Crew> = emptyList(),
    val guestTracking: GuestTracking? = null,
    val guestDevice: GuestDevice? = null,
) {
    /**
     * A chat object without operatorThreadId still decodes, leaving the id null.
     */
    @kotlinx.serialization.Serializable
    data class Chat(val operatorThreadId: String? = null)

    @kotlinx.serialization.Serializable
    data class Crew(
        val name: String? = null,
        // Decoded leniently, since the value is not always a well-formed URL.
        @kotlinx.serialization.Serializable(with = TolerantUrlSerializer::class)
        val photoUrl: String? = null,
        val phone: String? = null,
    )
}
