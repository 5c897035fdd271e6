package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/** The product detail screen. `kind` is the listing family and `slug` its identifier.
 *  `openAvailability` asks the screen to open availability right away; it's false for a plain
 *  product view. [departure] is an optional preselected departure. */
@Serializable
data class ProductRoute(
    val kind: String,
    val slug: String,
    val openAvailability: Boolean = false,
    val departure: String? = null,
)
