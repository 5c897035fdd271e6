/*
 * Holds the trips tab's state as Compose snapshot state, scoped to whichever user is signed in. A
 * collector started in init watches the session's user id and calls bind. When the account
 * changes, bind cancels every job and resets each field. The public entry points also rebind
 * before acting. Reloads run one at a time and pin the user id and the model instance. Their
 * results are dropped through owns and ownedCache once either has changed. The link, pay and
 * suggestion coroutines also check owner or their key after suspending, before they write any
 * state.
 */
package it.selvitro.customer.features.trips

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.TripSuggestions
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.api.TripsPayload
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.TripsCacheStore
import it.selvitro.customer.features.auth.PostSignInCoordinator
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.system.getValueOrNull
import it.selvitro.customer.payments.DepositFlowResult
import it.selvitro.customer.payments.PaymentLauncher
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The trips tab's state, bound to the account that is currently signed in. Everything
 *  account-specific is reset whenever that account changes (see [bind]). */
class TripsViewModel(
    private val graph: AppGraph,
    initialSegment: Segment,
) : ViewModel() {

    enum class Segment { UPCOMING, PAST }

    /**
     * Replaced with a fresh instance on every rebind, so `===` against a captured model tells
     * whether a load still belongs to the current binding.
     */
    var model by mutableStateOf(TripsModel())
        private set
    /**
     * Seeded from the session at construction, so the collector's first emission of the same id
     * returns early in bind and does not reset anything.
     */
    var owner by mutableStateOf(graph.session.account?.userId)
        private set

    /** The loaded trips if they belong to [userId]; `null` otherwise. */
    fun modelFor(userId: String?): TripsModel? =
        if (userId != null && owner == userId) model else null
    var isRefreshing by mutableStateOf(false)
        internal set
    var notice: Int? by mutableStateOf(null)
        internal set
    var segment by mutableStateOf(initialSegment)
    var checkingLink by mutableStateOf(false)
        private set
    var claimFlow by mutableStateOf<PostSignInCoordinator?>(null)
        private set
    var addShown by mutableStateOf(false)
        private set
    var payingRef: String? by mutableStateOf(null)
        internal set
    var payResult: DepositFlowResult? by mutableStateOf(null)
        internal set
    var useful: TripSuggestions? by mutableStateOf(null)
        internal set

    // The in-flight reload.
    private var job: Job? = null

    // The locale [job] was launched for.
    private var jobLocale: String? = null
    private var linkJob: Job? = null
    private var payJob: Job? = null

    // The last account trips payload seen by [appTripsChanged] or written back by a reload.
    private var seenAppTrips: TripsPayload? = null
    /**
     * Separates "nothing seen yet" from "seen a null payload", since seenAppTrips may legitimately
     * be null.
     */
    private var seenOnce = false

    /** The trips cache, but saving only while [userId] is still the signed-in account, so a
     *  late result cannot write under another user. */
    private val ownedCache = object : TripsCacheStore by graph.tripsCache {
        // Only save is overridden; every other cache member is delegated unchanged to
        // graph.tripsCache.
        override fun save(payload: TripsPayload, userId: String, locale: String, at: Instant) {
            if (graph.session.account?.userId == userId) {
                graph.tripsCache.save(payload, userId, locale, at)
            }
        }
    }

    init {
        // Rebind whenever the signed-in account changes.
        viewModelScope.launch {
            // The first value is the current user id; after that, new values arrive only when the
            // id actually changes.
            snapshotFlow { graph.session.account?.userId }.collect { bind(it) }
        }
    }

    /** Loads the suggestions for [ref] in [locale]. A call with the same ref and locale as
     *  the current one does nothing; a `null` ref just clears them. */
    fun loadUseful(ref: String?, locale: String) {
        // For example, ref "AB" in locale "it" gives "AB|it". A null ref gives a null key, so a
        // second null call returns at the next check.
        val key = ref?.let { "$it|$locale" }
        if (key == usefulKey) return
        usefulKey = key
        usefulJob?.cancel()
        useful = null
        if (ref == null) return
        // The key is already recorded, so without a detail API a repeated call with the same ref
        // and locale returns early and does not try again.
        val api = graph.tripDetailApi ?: return
        usefulJob = viewModelScope.launch {
            val suggestions = try {
                api.suggestions(ref)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            // A slow fetch must not show suggestions for a key that has since been replaced.
            if (usefulKey == key) useful = suggestions
        }
    }

    /** The ref|locale key of the suggestions being loaded or shown. */
    internal var usefulKey: String? = null

    private var usefulJob: Job? = null

    /** Rebinds to the account that is signed in right now. */
    private fun bindToSession() = bind(graph.session.account?.userId)

    internal fun bind(userId: String?) {
        // For the same user nothing is reset, so loaded trips and in-flight jobs survive repeated
        // rebind calls.
        if (userId == owner) return
        job?.cancel()
        job = null
        jobLocale = null
        linkJob?.cancel()
        linkJob = null
        model = TripsModel()
        owner = userId
        isRefreshing = false
        notice = null
        checkingLink = false
        claimFlow = null
        addShown = false
        payJob?.cancel()
        payJob = null
        payingRef = null
        payResult = null
        seenAppTrips = null
        seenOnce = false
        usefulJob?.cancel()
        usefulJob = null
        usefulKey = null
        useful = null
    }

    /** Loads the trips. A load still running for a different locale is cancelled first,
     *  since everything it produces is in that locale. */
    fun start(locale: String) {
        val current = job
        // A running load for the same locale is left alone, and reload then returns at its
        // active-job check.
        if (current != null && current.isActive && jobLocale != locale) {
            current.cancel()
        }
        reload()
    }

    /**
     * Loads the trips for the current account. [pulled] raises the refresh spinner. While a
     * load is still active no second one is started; a new load first waits for the
     * previous job to finish.
     */
    fun reload(pulled: Boolean = false) {
        bindToSession()
        // Pinned for the load's whole life, so its results are only applied to this user.
        val userId = owner ?: run {
            isRefreshing = false
            return
        }
        if (pulled) isRefreshing = true
        // Because pulled is applied before this check, a pull during an active load keeps the
        // spinner up until that load's finally clears it.
        if (job?.isActive == true) return
        val previous = job
        val locale = graph.appState.locale
        val target = model
        jobLocale = locale
        job = viewModelScope.launch {
            // The previous job is no longer active but may still be finishing its cancellation, so
            // waiting keeps two loads from running on the model at once.
            previous?.join()
            // Taken before the fetch, to tell a refresh notice apart from one already shown.
            val wasOffline = target.showsOfflineBanner(graph.reachability.isOffline)
            try {
                target.load(graph.tripsLoader, ownedCache, userId, locale)
            } finally {
                // After a rebind, model is a different instance, so a stale load never clears the
                // new binding's spinner.
                if (model === target) isRefreshing = false
            }
            if (!owns(userId, target)) return@launch
            val account = graph.account
            // Recording the instance that was written back lets appTripsChanged recognise the same
            // object by identity and ignore it.
            target.tripsForApp(account.trips)?.let { seenAppTrips = it; account.trips = it }
            // notice is only replaced when refreshNotice returns a value, so an unconsumed earlier
            // notice otherwise stays.
            TripCardText.refreshNotice(
                target.refreshError,
                wasOffline,
                target.showsOfflineBanner(graph.reachability.isOffline),
            )?.let { notice = it }
        }
    }

    /** Whether [target] is still the bound model of [userId] and that user is still the
     *  signed-in account. */
    internal fun owns(userId: String?, target: TripsModel): Boolean =
        model === target && owner == userId && graph.session.account?.userId == userId

    /** Shows a new account trips payload. The first payload seen after binding is only
     *  taken as the baseline; the same instance seen again is ignored. */
    fun appTripsChanged(trips: TripsPayload?) {
        bindToSession()
        if (owner == null) return
        val wasSeen = seenOnce
        // First call after bind: wasSeen is false, so the payload only becomes the baseline. Later
        // calls: the same instance returns here, and a different one is shown only if it differs
        // from the model's current value.
        if (wasSeen && trips === seenAppTrips) return
        seenOnce = true
        seenAppTrips = trips
        if (wasSeen && trips != null && model.state.getValueOrNull() != trips) {
            model.show(trips)
        }
    }

    fun refresh() = reload(pulled = true)

    /** Reloads when the network comes back and the model asked for it. */
    fun networkChanged(isOffline: Boolean) {
        // Acts only on the transition back online, and only when the model flagged that it needs a
        // reload.
        if (isOffline || !model.needsReloadWhenBackOnline) return
        reload()
    }

    fun consumeNotice() { notice = null }

    fun linkBookings() {
        // Only one claim check runs at a time; bind clears the flag for a new account.
        if (checkingLink) return
        val userId = owner ?: return
        checkingLink = true
        linkJob = viewModelScope.launch {
            try {
                val payload = graph.accountApi.claimable()
                // If the account changed during the fetch, the result is discarded.
                if (owner != userId) return@launch
                if (payload.trips.isEmpty()) {
                    addShown = true
                } else {
                    val flow = PostSignInCoordinator(
                        graph.accountApi,
                        graph.account,
                        SignInContext.Sheet,
                        graph.appState.locale,
                        { graph.tripsLoader.trips() },
                    )
                    flow.showClaimList(payload)
                    claimFlow = flow
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Offline is told apart by equality with ApiError.Offline; every other failure
                // gets the generic error title.
                if (owner == userId) notice = if (e == ApiError.Offline) R.string.system_offline_title
                    else R.string.system_error_title
            } finally {
                // For a new owner, bind has already reset checkingLink, so only the original
                // owner's flag is cleared here.
                if (owner == userId) checkingLink = false
            }
        }
    }

    fun pay(trip: TripSummary, launcher: PaymentLauncher) {
        // At most one payment is in progress, and only for trips that TripPay.shows accepts.
        if (payingRef != null || !TripPay.shows(trip)) return
        val userId = owner ?: return
        payingRef = trip.ref
        payResult = null
        payJob = viewModelScope.launch {
            val result = try {
                launcher.run(trip.ref)
            } finally {
                // Runs even if the launcher throws, so payingRef is cleared and the exception then
                // ends the coroutine without reaching reload.
                if (owner == userId) payingRef = null
            }
            if (owner != userId) return@launch
            payResult = result
            // Reload whatever the outcome.
            reload()
        }
    }

    fun consumePayResult() { payResult = null }

    /**
     * Closing the claim sheet reloads through reload, which rebinds to the session first.
     */
    fun closeClaim() { claimFlow = null; reload() }

    fun openAdd() { addShown = true }

    fun closeAdd() { addShown = false; reload() }
}
