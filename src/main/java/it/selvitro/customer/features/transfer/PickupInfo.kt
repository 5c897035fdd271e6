/*
 * Pickup detail kinds, each carrying the lowercase string used as its wire value.
 */
package it.selvitro.customer.features.transfer

enum class PickupInfo(val wire: String) {
    FLIGHT("flight"),
    TRAIN("train"),
}
