/*
 * Returns null as the content type for every item, so all rows share one type.
 */
package it.selvitro.customer.features.messages

/** Default content type for the chat `LazyColumn` rows: none. */
object ChatDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
