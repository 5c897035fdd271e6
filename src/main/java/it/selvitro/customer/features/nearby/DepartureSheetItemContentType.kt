/*
 * Turns a list index into a content type by applying contentType to items[index]; out-of-range
 * indexes throw.
 */
package it.selvitro.customer.features.nearby

class DepartureSheetItemContentType(private val contentType: Function1<Any?, Any>, private val items: List<Any>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
