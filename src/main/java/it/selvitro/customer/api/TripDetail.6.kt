package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats missing keys as optional and an
 * empty object decodes to an empty People and Policy.
 */
@Serializable
data class TripDetail(
    val people: People = People(),
    val policy: Policy = Policy(),
) {
    @Serializable
    data class People(
        val guests: Int? = null,
        val luggage: String? = null,
    )

    /**
     * Absent policy fields decode to null rather than failing.
     */
    @Serializable
    data class Policy(
        val kind: String? = null,
        val until: String? = null,
        val refundPercent: Double? = null,
        val text: String? = null,
    )
}
