/*
 * Parses a tapped URL's parts into an uppercase booking ref, yielding null unless every check
 * passes.
 */
package it.selvitro.customer.app

import java.util.Locale

/**
 * Recognises a trip documents link: https on the app's host, path `/app/trips/<REF>/...`.
 */
object TripDocumentsLink {
    /**
     * The booking ref a tap targets, or null when the URL is not a `/app/trips/<REF>/...` link.
     */
    fun ref(
        scheme: String?,
        host: String?,
        path: String?,
    ): String? {
        if (scheme != "https" || (host != "travelapp.example" && host != "www.travelapp.example")) return null
        // Empty segments are dropped, so "//app/trips/ab12/" still gives app, trips, ab12.
        val segments = (path ?: "").split('/').filter { it.isNotEmpty() }
        if (segments.size < 3 || segments[0] != "app" || segments[1] != "trips") return null
        // Uppercasing before matching lets "ab-12" pass as "AB-12", and Locale.ROOT keeps the
        // result independent of the device locale.
        val ref = segments[2].uppercase(Locale.ROOT)
        return if (REF.matches(ref)) ref else null
    }

    // Accepted booking ref format.
    private val REF = Regex("^[A-Z0-9-]{4,40}$")
}
