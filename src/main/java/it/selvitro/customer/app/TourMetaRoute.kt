package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/** A tour meta/item page by [key], optionally narrowed to a [theme]. */
@Serializable
data class TourMetaRoute(val key: String, val theme: String? = null)
