package it.selvitro.customer.features.product

/**
 * What sits at the leading edge of the action bar.
 */
sealed interface BarLeading {
    /** No price is shown: the primary action is a request. */
    data object Request : BarLeading

    /** A price exists: show the amount. */
    data class Price(val price: BarPrice) : BarLeading
}
