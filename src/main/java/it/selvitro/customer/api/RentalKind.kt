/*
 * Rental kinds, each with a lowercase wire string.
 */
package it.selvitro.customer.api

enum class RentalKind(val wire: String) { SCOOTER("scooter"), CAR("car") }
