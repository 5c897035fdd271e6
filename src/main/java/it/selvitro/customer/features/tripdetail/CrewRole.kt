/*
 * Roles a crew member can hold on a trip: skipper or guide.
 */
package it.selvitro.customer.features.tripdetail

enum class CrewRole { SKIPPER, GUIDE }
