package it.selvitro.customer.features.lookup

/** Memory of the last request: the prefill for the phone field and whether the request previews a claim. */
internal data class PhoneRequest(
    /** The value to prefill the phone field with, if any. */
    val prefill: String?,
    /** true on claim checks. */
    val claimsPreview: Boolean,
)
