/*
 * Serializable value wrapping a single slug string.
 */
package it.selvitro.customer.app

import kotlinx.serialization.Serializable

@Serializable
data class OperatorProfileRoute(val slug: String)
