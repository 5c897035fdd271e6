package it.selvitro.customer.features.lookup

/**
 * Debug values for a lookup: the reference and contact to use, and whether to run the lookup
 * automatically.
 */
class LookupDebug(val ref: String, val contact: String, val autoRun: Boolean)
