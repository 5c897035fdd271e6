/*
 * A chosen stop: label, minutes, and optional stop key and booked guide.
 */
package it.selvitro.customer.features.transfer

data class StopChoice(
    val label: String,
    val minutes: Int,
    val stopKey: String? = null,
    val guide: GuideChoice? = null,
)
