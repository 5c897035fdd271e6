/*
 * Wraps the deal list; a missing deals field decodes as empty.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
public data class DealsPayload(
    @Serializable(with = LossyDealCards::class)
    val deals: List<DealCard> = emptyList(),
)
