/*
 * Input of the profile completion after the first sign-in.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** Profile fields completed after sign-in: the traveler's app [locale]. */
@Serializable
data class CompleteProfileInput(
    val locale: String,
)
