/*
 * Models localized app content for kotlinx.serialization, grouping FAQ entries, support contacts,
 * legal links and opening hours under one root.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class AppContent(
    val locale: String,
    val faq: List<Faq> = emptyList(),
    val support: Support,
    val legal: Legal,
    val hours: Hours,
) {
    @Serializable
    data class Faq(val q: String, val a: String)

    @Serializable
    data class Support(
        @Serializable(with = StrictUrlSerializer::class)
        val whatsappUrl: String,
        val phone: String,
        val email: String,
    )

    /**
     * Like whatsappUrl, both links decode through StrictUrlSerializer.
     */
    @Serializable
    data class Legal(
        @Serializable(with = StrictUrlSerializer::class) val termsUrl: String,
        @Serializable(with = StrictUrlSerializer::class) val privacyUrl: String,
        val transferTermsVersion: String,
    )

    @Serializable
    data class Hours(val from: String, val to: String, val timezone: String)
}
