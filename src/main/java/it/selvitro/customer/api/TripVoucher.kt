/*
 * Models a trip voucher for kotlinx serialization; every property has a default, so absent keys
 * decode to null, empty strings or an empty field list.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Schema della voucher di un trip.
 */
@Serializable
data class TripVoucher(
    val ref: String? = null,
    val title: String? = null,
    val heading: String? = null,
    val pdf: Pdf? = null,
    val fields: List<Field> = emptyList(),
) {
    /**
     * Label and value default to empty strings, while the key may be null.
     */
    @Serializable
    data class Field(
        val key: String? = null,
        val label: String = "",
        val value: String = "",
    )

    /**
     * The url has no default, so decoding a pdf object without one fails; expiresAt stays an
     * unparsed string.
     */
    @Serializable
    data class Pdf(
        val url: String,
        val expiresAt: String? = null,
    )
}
