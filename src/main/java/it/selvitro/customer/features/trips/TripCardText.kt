/*
 * Derives the plain strings for active and archived trip cards from a TripSummary and a Strings
 * lookup, and keeps no state. title builds on the vertical label, heroTitle and pastTitle build on
 * title, and pastSubtitle takes its dates from TripDates.line. The other functions choose between
 * resource strings: emptyBody for the empty list, offlineBanner for cached data, and
 * refreshNotice, which returns a resource id that the caller resolves.
 */
package it.selvitro.customer.features.trips

import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.auth.TripVerticals
import it.selvitro.customer.format.DateLabels
import java.time.Instant

/**
 * Pure, Compose-free text derivation for the trip cards.
 *
 * Centralises title/subtitle fallbacks and the Apple private-relay email filter so they
 * can be reused by both the active and the archived card.
 */
object TripCardText {
    /**
     * Matched against the trimmed, lowercased email in emptyBody as a second check beside
     * isPrivateRelay, so a relay address is hidden even when that flag is false.
     */
    private const val RELAY_SUFFIX = "@privaterelay.appleid.com"

    /** Localised vertical label used as a fallback title and in the card kicker. */
    fun verticalLabel(v: TripSummary.Vertical, s: Strings): String = TripVerticals.label(v, s)

    fun verticalLabel(trip: TripSummary, s: Strings): String = TripVerticals.label(trip, s)

    /**
     * The trip's own name: the trimmed `title`, with the listing place appended unless the
     * title already contains it. Transfers never get a place appended. Without a title the
     * vertical label is used.
     */
    fun title(trip: TripSummary, s: Strings): String {
        // A null, empty or whitespace-only title returns the vertical label at once through the
        // elvis return, so the place is never shown on its own.
        val own = trip.title?.trim()?.takeIf { it.isNotEmpty() }
            ?: return verticalLabel(trip, s)
        val place = trip.place?.trim()?.takeIf { it.isNotEmpty() }
        // Example: title "Sunset cruise" with place "Capri" gives "Sunset cruise, Capri", while
        // "Capri tour" already contains "capri" (case ignored) and is kept as is.
        return if (trip.vertical == TripSummary.Vertical.TRANSFER || place == null ||
            own.contains(place, ignoreCase = true)
        ) {
            own
        } else {
            "$own, $place"
        }
    }

    /**
     * The next-trip hero title: `"<vertical> · <title>"`, or just the vertical label when
     * the title falls back to that same label.
     */
    fun heroTitle(trip: TripSummary, s: Strings): String {
        val label = verticalLabel(trip, s)
        val name = title(trip, s)
        // When title fell back to the label, name equals label, so the label is shown once instead
        // of "<label> · <label>". A real title that happens to equal the label collapses the same
        // way.
        return if (name == label) label else "$label · $name"
    }

    /**
     * The archived (past) card's title. Named trips show their own name (`title(trip)`),
     * while transfers fall back to the vertical label.
     */
    fun pastTitle(trip: TripSummary, s: Strings): String {
        if (trip.vertical == TripSummary.Vertical.TRANSFER) return verticalLabel(trip, s)
        return title(trip, s)
    }

    /**
     * The archived (past) card's subtitle: the trip dates, prefixed by a transfer's
     * trimmed title. Other verticals (and transfers without a title) get the dates verbatim.
     */
    fun pastSubtitle(trip: TripSummary, language: String): String {
        // Time is left out on archived cards. The line is empty when the start date is missing or
        // is not a strict YYYY-MM-DD day.
        val date = TripDates.line(trip, language, showsTime = false)
        val route = trip.title?.trim()?.takeIf { it.isNotEmpty() }
        if (trip.vertical != TripSummary.Vertical.TRANSFER || route == null) return date
        return if (date.isEmpty()) route else "$route · $date"
    }

    /** "name · plate" for a vehicle, or null when neither is known. */
    fun vehicleLine(vehicle: TripSummary.Vehicle?): String? =
        listOfNotNull(vehicle?.name, vehicle?.plate)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .takeIf { it.isNotEmpty() }
            ?.joinToString(" · ")

    /**
     * Empty-state copy. Names a real email when one is known; never shows an Apple
     * private-relay address. [emailShared] selects the shared-email wording instead.
     */
    fun emptyBody(
        email: String?,
        isPrivateRelay: Boolean,
        s: Strings,
        emailShared: Boolean = false,
    ): String {
        // The shared wording takes priority over every email check, so email and isPrivateRelay
        // are ignored in that case.
        if (emailShared) return s.get(R.string.trips_empty_body_shared)
        val clean = email?.trim()?.takeIf { it.isNotEmpty() }
        return if (clean != null && !isPrivateRelay && !clean.lowercase().endsWith(RELAY_SUFFIX)) {
            s.get(R.string.trips_empty_body, clean)
        } else {
            s.get(R.string.trips_empty_body_generic)
        }
    }

    /** Offline banner copy. If we served cache, name WHEN it was saved; otherwise generic. */
    fun offlineBanner(savedAt: Instant?, s: Strings): String =
        savedAt?.let { s.get(R.string.trips_offline_banner, DateLabels.time(it)) }
            ?: s.get(R.string.system_offline_title)

    /**
     * Inline notice string-key for a failed refresh. Returns null when the fetch succeeded
     * (`error == null`).
     *
     * On [ApiError.Offline] no line is shown when the offline banner has just appeared
     * ([showsBanner] without [hadBanner]); otherwise the offline title is shown. Every other
     * failure shows the generic error line.
     *
     * @param hadBanner   the offline banner was already shown before this refresh.
     * @param showsBanner the offline banner is shown now.
     */
    fun refreshNotice(error: ApiError?, hadBanner: Boolean, showsBanner: Boolean): Int? {
        if (error == null) return null
        if (error == ApiError.Offline) {
            // Example: an offline refresh that makes the banner appear for the first time
            // (hadBanner false, showsBanner true) returns null, because the banner already says
            // it. If the banner was already up, the offline title is returned instead.
            if (!hadBanner && showsBanner) return null
            return R.string.system_offline_title
        }
        return R.string.system_error_title
    }
}
