/*
 * Serializable value carrying a category and an optional port, defaulting to null.
 */
package it.selvitro.customer.app

import kotlinx.serialization.Serializable

@Serializable
data class CategoryRoute(val category: String, val port: String? = null)
