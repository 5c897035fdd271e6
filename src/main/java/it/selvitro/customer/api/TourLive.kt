package it.selvitro.customer.api

/** Live tour availability: capacity, seats left per key and the pay-now unit price. */
data class TourLive(val capacity: Int, val seatsLeft: Map<String, Int>, val payNowUnit: Double?)
