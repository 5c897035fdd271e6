/*
 * Pairs each bulky item kind with its wire value and the string resource that labels it, and OTHER
 * covers anything not listed.
 */
package it.selvitro.customer.features.transfer

import it.selvitro.customer.R

/**
 * The bulky-kind catalogue — golf bag, bike, stroller, surfboard.
 */
enum class BulkyKind(val wire: String, val label: Int) {
    GOLF("golf", R.string.gara_bulky_golf),
    BIKE("bike", R.string.gara_bulky_bike),
    STROLLER("stroller", R.string.gara_bulky_stroller),
    SURF("surf", R.string.gara_bulky_surf),
    OTHER("other", R.string.gara_bulky_other),
}
