/*
 * Serializable models for a trip's details: an optional tour, add-on and detail rows, and a
 * transfer shape carrying its own rows.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

// Nested types used below (Crew, Driver, Flight, Place, Vehicle) are declared elsewhere in TripDetail.
@Serializable
data class TripDetail(
	val tour: Tour?,
	val addons: List<RigaCorsa>,
	val details: List<RigaCorsa>,
) {
	/**
	 * Every field defaults to null, so keys missing from the input still decode.
	 */
	@Serializable
	data class Tour(
		val meetingPoint: MeetingPoint? = null,
		val operatorName: String? = null,
		val arriveBy: String? = null,
		val guide: Crew? = null,
	) {
		@Serializable
		data class MeetingPoint(
			val address: String? = null,
			val lat: Double? = null,
			val lng: Double? = null,
		)
	}

	/**
	 * Unlike Tour, no field has a default, so each key must be present in the input, even if its
	 * value is null.
	 */
	@Serializable
	data class Transfer(
		val from: Place?,
		val to: Place?,
		val flight: Flight?,
		val driver: Driver?,
		val vehicle: Vehicle?,
		val addons: List<RigaCorsa>,
		val details: List<RigaCorsa>,
	)
}
