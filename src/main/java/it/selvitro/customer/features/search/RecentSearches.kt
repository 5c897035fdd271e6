/*
 * Keeps a short most-recent-first list of search queries and mirrors it into a key-value store as
 * a JSON string list. The list is read once at construction. After that, each `record` call
 * updates it in memory and then writes the whole list back. This keeps the stored copy equal to
 * `items`.
 */
package it.selvitro.customer.features.search

import it.selvitro.customer.api.customerJson
import it.selvitro.customer.app.KeyValueStore
import it.selvitro.customer.format.TextFold
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Recent search queries — most recent first, persisted through [KeyValueStore] as a JSON
 * list so they survive restarts.
 */
class RecentSearches(
    private val store: KeyValueStore,
    private val key: String = "search.recent",
) {

    /**
     * Encodes and decodes the stored value as a JSON array of strings.
     */
    private val serializer: KSerializer<List<String>> = ListSerializer(String.serializer())

    /**
     * The saved queries, most recent first.
     */
    var items: List<String> =
        store.getString(key)
            ?.let { runCatching { customerJson.decodeFromString(serializer, it) }.getOrNull() }
            .orEmpty()
        /**
         * Only `record` changes the list, so memory and store stay in step.
         */
        private set

    /**
     * Records [query]: queries shorter than two characters after normalizing are ignored,
     * a repeat — compared with [TextFold] — moves to the front rather than duplicating, and
     * the list is capped at [LIMIT].
     */
    fun record(query: String) {
        val q = SearchModel.normalized(query)
        // A normalized query of one character, such as "a", is never saved.
        if (q.length < 2) return
        // The new query goes first, folded duplicates are dropped, then five are kept: [b,c,d,e,f]
        // plus "g" gives [g,b,c,d,e].
        items = (listOf(q) + items.filter { TextFold.fold(it) != TextFold.fold(q) }).take(LIMIT)
        store.putString(key, customerJson.encodeToString(serializer, items))
    }

    /**
     * A missing or unparsable stored value leaves `items` empty instead of failing construction.
     */
    companion object {
        /** How many queries are kept. */
        const val LIMIT = 5
    }
}
