/*
 * Kind tells a boarding point from a meeting point; coordinates and arrival time may be null.
 */
package it.selvitro.customer.features.tripdetail

/**
 * Place to board or meet before the trip, with optional coordinates and
 * arrival time.
 */
data class MeetingPlace(
  val kind: Kind,
  val label: String,
  val lat: Double?,
  val lng: Double?,
  val arriveBy: String?,
) {
  enum class Kind { BOARDING, MEETING }
}
