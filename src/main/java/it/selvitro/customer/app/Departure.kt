package it.selvitro.customer.app

/**
 * The origin of a departure search. [name] is the displayed label;
 * [origin] records where the pin came from.
 */
data class Departure(val slug: String, val name: String, val origin: Origin) {
    /** Where the pin came from, with its wire value. */
    enum class Origin(val wire: String) { GPS("gps"), MANUAL("manual") }
}
