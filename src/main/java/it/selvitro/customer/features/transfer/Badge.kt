/*
 * Marks a transfer as a tour, an offer, or fixed at a given price string.
 */
package it.selvitro.customer.features.transfer

/**
 * `Offer` and `Tour` render fixed label chips, while `Fixed` carries an already formatted price
 * string shown inside its chip text.
 */
internal sealed interface Badge {
    data object Tour : Badge

    data class Fixed(val price: String) : Badge

    data object Offer : Badge
}
