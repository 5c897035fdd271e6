/*
 * Keeps the customer's chosen departure and last remembered place as Compose state, each mirrored
 * as JSON under its own store key. Both are read back only once, during construction, through load
 * and loadLast. choose and rememberPlace update the state and the store together, and clear wipes
 * both. The permission flag is not Compose state; every read and write goes straight to the store.
 */
package it.selvitro.customer.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.api.PlaceRef
import it.selvitro.customer.api.customerJson
import kotlinx.serialization.Serializable

/**
 * Where the customer departs from, plus the last place remembered through [rememberPlace].
 * Both are persisted in [store] so a reopened app restores them.
 */
class DepartureState(private val store: KeyValueStore) {
    /**
     * load runs during construction, so the state starts with whatever departure was last saved.
     */
    var current: Departure? by mutableStateOf(load())
        private set

    /** Whether the location permission has already been asked for. */
    var askedPermission: Boolean
        get() = store.getBoolean(ASKED_KEY)
        set(value) = store.putBoolean(ASKED_KEY, value)

    /**
     * The last place passed to [rememberPlace], kept apart from the chosen departure.
     */
    var lastPlace: PlaceRef? by mutableStateOf(loadLast())
        private set

    fun choose(place: PlaceRef, origin: Departure.Origin) {
        val departure = Departure(place.slug, place.name, origin)
        current = departure
        // The origin is saved as its wire string rather than the enum name, because load matches
        // it back against wire.
        store.putString(KEY, customerJson.encodeToString(Saved.serializer(), Saved(departure.slug, departure.name, origin.wire)))
    }

    fun clear() {
        current = null
        store.remove(KEY)
        lastPlace = null
        // ASKED_KEY is left in place, so the permission flag survives a clear.
        store.remove(LAST_KEY)
    }

    fun rememberPlace(slug: String?, name: String?) {
        val cleanSlug = slug?.trim().orEmpty()
        val cleanName = name?.trim().orEmpty()
        // Null or whitespace-only input is ignored. For example, slug "  " trims to empty and
        // nothing changes.
        if (cleanSlug.isEmpty() || cleanName.isEmpty()) return
        val place = PlaceRef(cleanSlug, cleanName)
        // If the place equals the current lastPlace, the redundant state update and store write
        // are skipped.
        if (place == lastPlace) return
        lastPlace = place
        store.putString(LAST_KEY, customerJson.encodeToString(Last.serializer(), Last(cleanSlug, cleanName)))
    }

    private fun loadLast(): PlaceRef? {
        val text = store.getString(LAST_KEY) ?: return null
        val saved = runCatching { customerJson.decodeFromString(Last.serializer(), text) }.getOrNull() ?: return null
        // If either saved field is blank, this returns null rather than a half-empty place.
        return PlaceRef(saved.slug, saved.name).takeIf { saved.slug.isNotBlank() && saved.name.isNotBlank() }
    }

    private fun load(): Departure? {
        val text = store.getString(KEY) ?: return null
        // Unparseable JSON is swallowed by runCatching and treated as no saved departure.
        val saved = runCatching { customerJson.decodeFromString(Saved.serializer(), text) }.getOrNull() ?: return null
        if (saved.slug.isBlank() || saved.name.isBlank()) return null
        // Unknown origins fall back to MANUAL rather than dropping the whole saved departure.
        val origin = Departure.Origin.entries.firstOrNull { it.wire == saved.origin } ?: Departure.Origin.MANUAL
        return Departure(saved.slug, saved.name, origin)
    }

    @Serializable
    private data class Saved(val slug: String, val name: String, val origin: String)

    @Serializable
    private data class Last(val slug: String, val name: String)

    companion object {
        const val KEY = "nearby.departure"
        const val LAST_KEY = "nearby.lastPlace"
        const val ASKED_KEY = "nearby.askedPermission"
    }
}
