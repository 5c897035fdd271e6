/*
 * Keeps the vault's JSON in one field, so saved data lasts only as long as this instance.
 */
package it.selvitro.customer.features.transfer

/** Vault that keeps the stored JSON in memory only. */
class MemoryGuestTenderVault : GuestTenderVault {
    private var value: String? = null

    override fun load(): String? = value

    override fun save(json: String) {
        value = json
    }

    override fun clear() {
        value = null
    }
}
