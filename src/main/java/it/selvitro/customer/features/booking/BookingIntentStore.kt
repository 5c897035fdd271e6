/*
 * Stores a pending booking intent as a JSON string under the single key KEY. save encodes it, load
 * decodes it back, and clear removes it, so all three calls act on the same stored entry.
 */
package it.selvitro.customer.features.booking

import it.selvitro.customer.api.customerJson
import it.selvitro.customer.app.KeyValueStore

/** Persists a pending [BookingIntent] in the key-value store. */
class BookingIntentStore(private val prefs: KeyValueStore) {
    fun save(intent: BookingIntent) {
        prefs.putString(KEY, customerJson.encodeToString(BookingIntent.serializer(), intent))
    }

    /** Returns the stored intent, or `null` when none is stored or it can't be decoded. */
    fun load(): BookingIntent? =
        prefs.getString(KEY)?.let { raw ->
            try {
                customerJson.decodeFromString(BookingIntent.serializer(), raw)
            } catch (e: IllegalArgumentException) {
                // Malformed or mismatched JSON gives null here, but the bad string stays stored
                // until clear is called.
                null
            }
        }

    fun clear() {
        prefs.remove(KEY)
    }

    companion object {
        const val KEY = "booking.pendingIntent"
    }
}
