/*
 * Wraps either tile kind so one list can mix products and transfers, and a `when` over it covers
 * both cases exhaustively.
 */
package it.selvitro.customer.features.explore

import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.TransferRouteCard

/** A popular tile's two kinds: a product card or a transfer route. */
sealed interface PopularItem {
    data class Product(val card: ProductCard) : PopularItem
    data class Transfer(val route: TransferRouteCard) : PopularItem
}
