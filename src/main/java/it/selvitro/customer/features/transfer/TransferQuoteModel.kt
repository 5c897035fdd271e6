/*
 * Holds a transfer quote form and its pricing results as Compose snapshot state, so UI reading
 * these properties recomposes when they change. loadLocations fills the route lookup for one
 * locale and then points the chosen ends at the freshly loaded entries. quote prices the vehicle
 * class the form calls for and the other class at the same time, but only the first one decides
 * state. request freezes the last search that was priced or snapshotted, so asked, isSelectable
 * and isRecommended follow that search rather than later edits to the form.
 */
package it.selvitro.customer.features.transfer

import it.selvitro.customer.api.Vehicle
import kotlin.ranges.IntRange
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.TransferLocation
import it.selvitro.customer.api.TransferQuote
import it.selvitro.customer.api.TransferQuoting
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.system.valueOrNull
import it.selvitro.customer.format.DateLabels
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * The accepted passenger band as a range — 1…3 for a Sedan, 4…8 otherwise.
 */
val Vehicle.paxRange: IntRange get() = if (this == Vehicle.SEDAN) 1..3 else 4..8

/** Large-luggage bag count by vehicle (3 for a Sedan, 8 otherwise). */
val Vehicle.bags: Int get() = if (this == Vehicle.SEDAN) 3 else 8

class TransferQuoteModel(
    daysAhead: Int = 15,
    now: Instant = Instant.now(),
) {
    /** The locale [locations] were fetched for; switching language discards the list. */
    private var locationsLocale: String? = null

    var from by mutableStateOf<TransferLocation?>(null)
    var to by mutableStateOf<TransferLocation?>(null)
    /**
     * The default date is today in the Rome zone plus daysAhead days; with the default of 15, an
     * instant that falls on day D in Rome gives D+15.
     */
    var date by mutableStateOf<LocalDate>(now.atZone(DateLabels.ROME).toLocalDate().plusDays(daysAhead.toLong()))
    var time by mutableStateOf<LocalTime>(LocalTime.of(10, 0))
    /**
     * Backing state for pax; the setter clamps every write to 1..8, so setting 0 stores 1 and
     * setting 12 stores 8.
     */
    private var storedPax by mutableIntStateOf(2)
    var pax: Int
        get() = storedPax
        set(value) { storedPax = value.coerceIn(1, 8) }
    var largeLuggage by mutableStateOf(false)

    var locations by mutableStateOf<List<TransferLocation>>(emptyList())
        private set
    var locationsError by mutableStateOf<ApiError?>(null)
        private set
    var locationsLoaded by mutableStateOf(false)
        private set

    /** What the route lookup shows. */
    val locationsList: LocationsList
        get() = when {
            // Order matters: a non-empty list wins over a leftover error, and Empty is reported
            // only after a fetch succeeded with nothing in it.
            locations.isNotEmpty() -> LocationsList.Loaded
            locationsError != null -> LocationsList.Failed(locationsError!!)
            locationsLoaded -> LocationsList.Empty
            else -> LocationsList.Loading
        }

    var state by mutableStateOf<LoadState<TransferQuote>>(LoadState.Idle)
        private set
    var quotes by mutableStateOf<Map<Vehicle, TransferQuote>>(emptyMap())
        private set
    var request by mutableStateOf<QuoteRequest?>(null)
        private set

    var extras by mutableStateOf(TransferExtras())

    /** The form as it stands right now, whether it can be priced yet or not. */
    val current: QuoteRequest
        get() = QuoteRequest(from, to, date, time, pax, largeLuggage, extras)

    /**
     * The search the current [state] answers. Before anything has been priced
     * it is the form.
     */
    val asked: QuoteRequest
        get() = request ?: current

    /** Both ends are chosen and they are not the same place. */
    val canQuote: Boolean
        get() = from != null && to != null && from?.slug != to?.slug

    val dateString: String
        get() = current.dateString

    /** "HH:mm" */
    val timeString: String
        get() = current.timeString

    /** Takes an "HH:mm" text; anything else leaves the time as it is. */
    fun setPickupTime(text: String) {
        // "9:05" splits into ["9","05"] and becomes 09:05, and "9:5" is accepted as 09:05 too;
        // "24:00", "10:00:00" and "ab:cd" leave time unchanged.
        val parts = text.split(':')
        if (parts.size != 2) return
        val hour = parts[0].toIntOrNull() ?: return
        val minute = parts[1].toIntOrNull() ?: return
        if (hour in 0..23 && minute in 0..59) {
            time = LocalTime.of(hour, minute)
        }
    }

    /** Refetches if the language changed. */
    suspend fun loadLocations(api: TransferQuoting, locale: String? = null) {
        // A new locale, including a switch to or from null, drops the list and the loaded flag so
        // the check below forces a refetch.
        if (locale != locationsLocale) {
            locationsLocale = locale
            locations = emptyList()
            locationsLoaded = false
        }
        // Only a non-empty list skips the fetch, so a successful but empty result is fetched again
        // on the next call.
        if (locations.isNotEmpty()) return
        // Clearing the error first makes locationsList show Loading, or Empty after an earlier
        // empty fetch, while this attempt runs.
        locationsError = null
        try {
            val fetched = api.transferLocations()
            if (locale != locationsLocale) return // a newer language call owns the list now
            locations = fetched
            locationsLoaded = true
            // Runs only after locations holds the new list, because renameRoute looks the chosen
            // ends up in it.
            renameRoute()
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than turned into locationsError, so the caller's
            // scope still sees it.
            throw e
        } catch (e: Exception) {
            // Errors that are not ApiError are reported as ApiError.Server(-1), and only if no
            // other locale has taken over since the call started.
            if (locale == locationsLocale) locationsError = e as? ApiError ?: ApiError.Server(-1)
        }
    }

    sealed interface LocationsList {
        data object Loading : LocationsList
        data object Loaded : LocationsList
        data class Failed(val error: ApiError) : LocationsList
        data object Empty : LocationsList
    }

    /** Swaps the chosen ends for their entries in the freshly loaded list, matched by slug. */
    private fun renameRoute() {
        // An end whose slug is missing from the new list keeps its old object instead of being
        // cleared.
        fun renamed(location: TransferLocation?): TransferLocation? {
            location ?: return null
            return locations.firstOrNull { it.slug == location.slug } ?: location
        }
        from = renamed(from)
        to = renamed(to)
        val request = this.request
        // The frozen request is renamed too, so asked shows the names in the current language.
        this.request = request?.copy(from = renamed(request.from), to = renamed(request.to))
    }

    /**
     * Records the form the customer just acted on. Returns that request, or
     * null while it cannot be priced.
     */
    fun snapshot(): QuoteRequest? {
        // An unpriceable form leaves request untouched, so asked keeps answering the previous
        // search.
        if (!canQuote) return null
        val current = current
        request = current
        return current
    }

    fun swapLocations() {
        val park = from
        from = to
        to = park
    }

    /**
     * Prices the asked vehicle class and the other class side by side; only the
     * asked one decides [state], the other just fills [quotes].
     */
    suspend fun quote(api: TransferQuoting) {
        // Taking local copies lets the slugs be read as non-null and keeps this call on the ends
        // chosen when it started.
        val origin = from
        val destination = to
        if (origin == null || destination == null || !canQuote) return

        val asked = current
        request = asked
        state = LoadState.Loading
        // Emptying quotes makes isSelectable false for every vehicle until the new prices arrive.
        quotes = emptyMap()

        val luggage = if (asked.largeLuggage) "large" else "cabin"
        // Example: 3 pax with large luggage maps to MINIVAN, so SEDAN is probed as well, with 1
        // pax and cabin luggage.
        val other = if (vehicleClass(asked.pax, asked.largeLuggage) == Vehicle.SEDAN) Vehicle.MINIVAN else Vehicle.SEDAN
        val (otherPax, otherLuggage) = probe(other)

        try {
            // Both requests run concurrently; price turns ordinary exceptions into Result values,
            // so one failing call does not cancel the other.
            coroutineScope {
                val mine = async {
                    price(api, origin.slug, destination.slug, asked.pax, luggage, asked.timeString, asked.dateString)
                }
                val theOther = async {
                    price(api, origin.slug, destination.slug, otherPax, otherLuggage, asked.timeString, asked.dateString)
                }
                val mineResult = mine.await()
                val otherResult = theOther.await()
                // A failed second quote is dropped silently. The second quote goes into the map
                // before the asked one, so if both name the same vehicle, the asked quote wins.
                mineResult.fold(
                    onSuccess = { quote ->
                        val found = LinkedHashMap<Vehicle, TransferQuote>()
                        otherResult.getOrNull()?.let { remember(found, it) }
                        remember(found, quote)
                        quotes = found
                        state = LoadState.Loaded(quote)
                    },
                    onFailure = { e ->
                        state = LoadState.Failed(e as? ApiError ?: ApiError.Server(-1))
                    },
                )
            }
        } catch (e: CancellationException) {
            // Resetting to Idle keeps state from staying on Loading after cancellation; quotes
            // stay empty.
            state = LoadState.Idle
            throw e
        }
    }

    /** Keeps a quote only when it names its vehicle and carries a price. */
    private fun remember(map: MutableMap<Vehicle, TransferQuote>, quote: TransferQuote) {
        val vehicle = quote.vehicle
        // Quotes without a vehicle or without a price never enter quotes, so isSelectable treats
        // those vehicles as unavailable.
        if (vehicle != null && quote.priced) {
            map[vehicle] = quote
        }
    }

    private suspend fun price(
        api: TransferQuoting,
        from: String,
        to: String,
        pax: Int,
        luggage: String,
        time: String,
        date: String,
    ): Result<TransferQuote> =
        try {
            // Cancellation passes through below; every other exception becomes a failed Result for
            // quote to fold.
            Result.success(api.transferPrice(from, to, pax, luggage, time, date))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    /** The vehicle the current quote was priced for. */
    val pricedVehicle: Vehicle?
        get() = state.valueOrNull?.vehicle

    /**
     * A vehicle can be picked once it has a quote: the priced one always, a
     * minivan always, a sedan only for up to 3 pax without large luggage.
     */
    fun isSelectable(vehicle: Vehicle): Boolean {
        // A vehicle without a stored quote is never selectable, which also covers every vehicle
        // while a quote is loading.
        if (quotes[vehicle] == null) return false
        if (vehicle == pricedVehicle) return true
        val asked = asked
        // && binds tighter than ||: a minivan always passes, and a sedan passes only when the
        // asked search has at most 3 pax and no large luggage.
        return vehicle == Vehicle.MINIVAN || asked.pax <= 3 && !asked.largeLuggage
    }

    fun isRecommended(vehicle: Vehicle): Boolean {
        // Only the vehicle that was actually priced can be recommended, and only when the server
        // reported an upgrade or large luggage was asked.
        val quote = state.valueOrNull ?: return false
        if (vehicle != pricedVehicle) return false
        return quote.vehicleUpgraded == true || asked.largeLuggage
    }

    /**
     * Built from asked, so the message describes the search that was priced, not later edits to
     * the form.
     */
    fun whatsAppMessage(strings: Strings): String = TransferCopy.whatsAppMessage(asked, strings)

    companion object {
        // Example: 2 pax gives SEDAN, 3 pax gives SEDAN unless largeLuggage is set, and 4 or more
        // pax always gives MINIVAN.
        fun vehicleClass(pax: Int, largeLuggage: Boolean): Vehicle {
            if (pax <= 2) return Vehicle.SEDAN
            if (pax == 3 && !largeLuggage) return Vehicle.SEDAN
            return Vehicle.MINIVAN
        }

        /** Pax and luggage the given class is priced with when it was not the one asked. */
        fun probe(vehicle: Vehicle): Pair<Int, String> =
            (if (vehicle == Vehicle.SEDAN) 1 else 4) to "cabin"
    }

    /**
     * An immutable copy of the form; from and to stay nullable because current mirrors a form that
     * may still be unfinished.
     */
    data class QuoteRequest(
        val from: TransferLocation?,
        val to: TransferLocation?,
        val date: LocalDate,
        val time: LocalTime,
        val pax: Int,
        val largeLuggage: Boolean,
        val extras: TransferExtras = TransferExtras(),
    ) {
        /**
         * LocalDate.toString gives ISO yyyy-MM-dd, which is the form passed to transferPrice.
         */
        val dateString: String
            get() = date.toString()

        /** "HH:mm" */
        val timeString: String
            get() = String.format(Locale.ROOT, "%02d:%02d", time.hour, time.minute)
    }
}
