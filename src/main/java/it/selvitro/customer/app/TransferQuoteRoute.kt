package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/** A transfer quote, optionally prefilled with its origin and destination. */
@Serializable data class TransferQuoteRoute(val from: String? = null, val to: String? = null)
