/*
 * Persists the serialized tender list as one string; clear removes it.
 */
package it.selvitro.customer.features.transfer

/** Storage for the serialized guest tenders. */
interface GuestTenderVault {
    fun load(): String?
    fun save(json: String)
    fun clear()
}
