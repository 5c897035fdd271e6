/*
 * Abstracts persisted string and boolean values by key; FirstLaunchLanguage uses the boolean pair
 * for its first-launch flag.
 */
package it.selvitro.customer.app

/** A small string/boolean key-value store port. */
interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun remove(key: String)
    fun getBoolean(key: String, default: Boolean = false): Boolean
    fun putBoolean(key: String, value: Boolean)
}
