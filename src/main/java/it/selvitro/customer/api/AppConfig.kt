/*
 * Models app configuration decoded with kotlinx.serialization: per-platform minimum version and
 * store link, feature flags, a support link, and optional auth and payments sections, which decode
 * to null when absent.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class AppConfig(
    val ios: Platform,
    val android: Platform,
    val flags: Flags,
    val support: Support,
    val auth: Auth? = null,
    val payments: PaymentsConfig? = null,
) {
    @Serializable
    data class Platform(
        val minVersion: String,
        @Serializable(with = StrictUrlSerializer::class) val storeUrl: String,
        val listed: Boolean = false,
    )

    @Serializable
    data class Flags(
        val inAppCheckout: Boolean = false,
    )

    @Serializable
    data class Support(
        @Serializable(with = StrictUrlSerializer::class) val whatsappUrl: String,
    )

    /**
     * Every field defaults to null, so an empty object decodes to Auth with all fields null.
     */
    @Serializable
    data class Auth(
        val otpLength: Int? = null,
        val otpExpiryMinutes: Int? = null,
        val providers: List<String>? = null,
    )
}
