package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/** The inline search, seeded with [query]; [focus] opens it in editing state. */
@Serializable
data class SearchRoute(val query: String, val focus: Boolean)
