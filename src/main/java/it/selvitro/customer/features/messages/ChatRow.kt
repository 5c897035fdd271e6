/*
 * Both row kinds expose a key: Day carries its own, and Line reuses its message id.
 */
package it.selvitro.customer.features.messages

/**
 * A row in the chat list — a bubble or a date separator.
 */
sealed interface ChatRow {
    val key: String

    data class Day(val label: String, override val key: String) : ChatRow
    data class Line(val line: ChatLine) : ChatRow {
        override val key get() = line.id
    }
}
