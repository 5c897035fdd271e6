package it.selvitro.customer.app

/**
 * Persists the customer's explicit app languages as an ordered list of language tags.
 */
interface LocaleStore {
    /** Current explicit app languages, first tag first. */
    fun get(): List<String>

    /** Persists [tags]. */
    fun set(tags: List<String>)
}
