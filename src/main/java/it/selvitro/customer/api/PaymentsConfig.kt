/*
 * Serializable payment settings whose computed properties check the publishable key and normalize
 * the country code against private regexes.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class PaymentsConfig(
    val publishableKey: String,
    val merchantDisplayName: String,
    val returnUrl: String,
    val countryCode: String? = null,
) {
    /**
     * True only when the whole key is pk_live_ followed by letters or digits, so "pk_live_" alone
     * is false.
     */
    val isLive: Boolean
        get() = LIVE_KEY.matches(publishableKey)

    /** ISO-3166 alpha-2 merchant country; defaults to IT. */
    val merchantCountryCode: String
        get() = countryCode?.trim()?.uppercase()?.takeIf { COUNTRY.matches(it) } ?: "IT"

    private companion object {
        val LIVE_KEY = Regex("^pk_live_[A-Za-z0-9]+$")
        val COUNTRY = Regex("^[A-Z]{2}$")
    }
}
