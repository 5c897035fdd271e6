/*
 * The signed-in account's app-level state: the trips and profile already fetched for it, and the
 * marker that a sign-in is about to be followed up. Everything is Compose state, so screens that
 * read it recompose on change. A sign-out of the session drops the trips and profile and wipes
 * that user's cached trips.
 */
package it.selvitro.customer.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.api.TravelerProfile
import it.selvitro.customer.api.TripsLoading
import it.selvitro.customer.api.TripsPayload
import it.selvitro.customer.auth.SessionStore
import java.time.Instant
import java.util.concurrent.CancellationException

/** The account shown by the tabs, over [session]; trips are cached in [tripsCache]. */
class AccountState(
    private val session: SessionStore,
    private val tripsCache: TripsCacheStore,
) {
    /** True while a session is signed in and its sign-in follow-up has closed: the tabs show their account variants. */
    val showsAccount: Boolean get() = session.isSignedIn && !signInFollowUp

    /** The account's trips as last fetched (or cached); null = not loaded. */
    var trips by mutableStateOf<TripsPayload?>(null)

    /** The traveller profile once fetched; null = not fetched yet. */
    var profile by mutableStateOf<TravelerProfile?>(null)

    /** Set when a session is about to be adopted by the sign-in entry, reset when it closes. */
    var signInFollowUp by mutableStateOf(false)

    init {
        // The next user must not see this user's data, in memory or on disk.
        session.onSignOut { userId ->
            trips = null
            profile = null
            tripsCache.wipe(userId)
        }
    }

    /**
     * Loads [userId]'s trips once signed in: the live list is shown and cached for [locale]; when
     * the fetch fails and nothing is shown yet, the cached list for this account and locale is
     * shown instead. Cancellation is rethrown.
     */
    suspend fun loadTripsAtLaunch(loader: TripsLoading, userId: String, locale: String) {
        try {
            val live = loader.trips()
            trips = live
            tripsCache.save(live, userId, locale, Instant.now())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (trips == null) trips = tripsCache.load(userId, locale)?.first
        }
    }
}
