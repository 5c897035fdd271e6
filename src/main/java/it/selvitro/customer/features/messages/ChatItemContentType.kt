/*
 * Turns a per-row content-type function into an index lookup over a fixed row list, for lazy-list
 * content types.
 */
package it.selvitro.customer.features.messages

/** Maps a chat row index to the content type of the row at that index. */
class ChatItemContentType(
    private val contentType: (ChatRow) -> Any?,
    private val items: List<ChatRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
