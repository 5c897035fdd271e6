package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** Lookup result wrapping the resolved [BookingPreview]. */
@Serializable
data class LookupResponse(val preview: BookingPreview)
