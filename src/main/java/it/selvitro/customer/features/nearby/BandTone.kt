package it.selvitro.customer.features.nearby

/** The colour tone of a distance band: green or neutral. */
internal enum class BandTone { GREEN, NEUTRAL }
