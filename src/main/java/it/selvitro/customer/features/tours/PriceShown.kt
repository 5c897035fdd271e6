/*
 * A closed set of ways a price can be presented, so a when over it can match every case
 * exhaustively.
 */
package it.selvitro.customer.features.tours

sealed interface PriceShown {
    data class Fixed(val amount: Double, val perPerson: Boolean, val from: Boolean = false) : PriceShown
    data class OtherDeparture(val amount: Double, val departureName: String?) : PriceShown
    data class Green(val amount: Double, val fromName: String?) : PriceShown
    data object Request : PriceShown
    data object None : PriceShown
}
