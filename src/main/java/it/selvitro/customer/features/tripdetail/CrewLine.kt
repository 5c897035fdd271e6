package it.selvitro.customer.features.tripdetail

/**
 * Crew member shown on a trip, with optional photo and phone.
 */
data class CrewLine(
  val role: CrewRole,
  val name: String,
  val photoUrl: String?,
  val phone: String?,
)
