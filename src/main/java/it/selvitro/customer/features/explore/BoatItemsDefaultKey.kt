/*
 * A single shared instance, so every caller passes the identical lambda object.
 */
package it.selvitro.customer.features.explore

/** Default per-item lambda for the boat list; always returns null. */
private object BoatItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
