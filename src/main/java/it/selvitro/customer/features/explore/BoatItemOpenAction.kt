/*
 * Binds one card to an open callback, so each list row gets its own no-argument click handler.
 */
package it.selvitro.customer.features.explore

import it.selvitro.customer.api.ProductCard

/** Calls [onOpen] with this card. */
private class BoatItemOpenAction(
    private val onOpen: (ProductCard) -> Unit,
    private val card: ProductCard,
) : () -> Unit {
    override fun invoke() = onOpen(card)
}
