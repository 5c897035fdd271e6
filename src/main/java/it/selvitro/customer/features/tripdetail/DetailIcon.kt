package it.selvitro.customer.features.tripdetail

/** Icons a detail row can show. */
enum class DetailIcon { PIN, FLIGHT, PEOPLE, CARD, SHIELD }
