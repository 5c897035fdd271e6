/*
 * Turns a per-row key function into an index lookup over a fixed row list.
 */
package it.selvitro.customer.features.messages

/** Maps a chat row index to the key of the row at that index. */
class ChatItemKey(
    private val key: (ChatRow) -> Any?,
    private val items: List<ChatRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
