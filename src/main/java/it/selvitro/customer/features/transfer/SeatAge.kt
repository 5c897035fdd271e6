/*
 * Each band ends one year before the next band's starting age, as its label shows.
 */
package it.selvitro.customer.features.transfer

/** A child age band: its starting age in years and its display label. */
enum class SeatAge(val years: Int, val label: String) {
    BABY(0, "0–1"),
    TODDLER(2, "2–3"),
    CHILD(4, "4–7"),
    JUNIOR(8, "8–12"),
}
