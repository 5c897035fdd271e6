package it.selvitro.customer.features.tripdetail

/** Trip-detail boat row: name, photo, and whether the boat is shared. */
data class BoatLine(val name: String, val photoUrl: String?, val shared: Boolean)
