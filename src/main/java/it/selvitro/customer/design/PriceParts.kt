package it.selvitro.customer.design

/** A price split into lead, number and unit tail, so every screen renders it the same way. */
data class PriceParts(val lead: String, val number: String, val tail: String)
