/*
 * These are the two kinds of piece a legal notice is split into.
 */
package it.selvitro.customer.features.trips

internal sealed interface NoticePart {
    data class Words(val text: String) : NoticePart
    data class Link(val text: String, val doc: String) : NoticePart
}
