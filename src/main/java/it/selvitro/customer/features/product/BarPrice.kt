package it.selvitro.customer.features.product

/** A formatted price block with an optional caption. */
data class BarPrice(val amount: String, val caption: String?)
