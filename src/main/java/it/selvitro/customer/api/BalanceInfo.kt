/*
 * Holds one balance record decoded from JSON, in which only requestId and state must be present
 * and every other field falls back to a default.
 */
package it.selvitro.customer.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two names default to an empty string when absent, while ref, amount, date and time default
 * to null.
 */
@Serializable
data class BalanceInfo(
    @SerialName("requestId") val requestId: String,
    @SerialName("ref") val ref: String? = null,
    @SerialName("state") val state: String,
    @SerialName("amount") val amount: Double? = null,
    @SerialName("fromName") val fromName: String = "",
    @SerialName("toName") val toName: String = "",
    @SerialName("date") val date: String? = null,
    @SerialName("time") val time: String? = null,
)
