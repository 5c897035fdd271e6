/*
 * Content-type function that returns null for every item, whatever it receives.
 */
package it.selvitro.customer.features.nearby

object DepartureSheetNoContentType : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
