/*
 * Carries one thread identifier as a serializable value with no other fields.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class OperatorThreadOpened(
    val threadId: String,
)
