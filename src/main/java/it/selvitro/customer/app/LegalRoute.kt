package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/**
 * Route of a legal document, optionally scrolled to a section anchor.
 */
@Serializable
data class LegalRoute(val doc: String, val section: String? = null)
