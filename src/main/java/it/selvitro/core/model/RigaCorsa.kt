/*
 * Models one row of a ride as seven strings and optional values, with a derived flag that says
 * whether the row is included in the offer.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Riga di una corsa. Se la chiave [pricing] è assente, la riga è inclusa nell'offerta
 * ([isInOffer] == true).
 */
@Serializable(with = RigaCorsaSerializer::class)
data class RigaCorsa(
    val kind: String = "",
    val label: String = "",
    val value: String = "",
    val text: String = "",
    val note: String? = null,
    val pricing: String? = null,
    val amount: Double? = null,
) {
    /**
     * Only a null pricing or exactly "in_offer" counts as included; any other string, even an
     * empty one, makes this false.
     */
    val isInOffer: Boolean get() = pricing == null || pricing == "in_offer"
}
