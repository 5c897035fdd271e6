/*
 * Keeps strings and booleans in one untyped map. A key written with one type therefore reads back
 * through the other getter as null or as the default: for example, after putString("k", "v"),
 * getBoolean("k", true) returns true.
 */
package it.selvitro.customer.app

/** In-memory [KeyValueStore]; state is lost on restart. */
class MemoryStore : KeyValueStore {
    private val values = mutableMapOf<String, Any>()
    override fun getString(key: String): String? = values[key] as? String
    override fun putString(key: String, value: String) {
        values[key] = value
    }

    override fun getBoolean(key: String, default: Boolean): Boolean = (values[key] as? Boolean) ?: default
    override fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    override fun remove(key: String) {
        values.remove(key)
    }
}
