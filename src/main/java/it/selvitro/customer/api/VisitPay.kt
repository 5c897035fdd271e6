package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** How a visit's charge splits between paying now and later. */
@Serializable
data class VisitPay(
    val total: Double,
    val payNow: Double,
    val payLater: Double,
)
