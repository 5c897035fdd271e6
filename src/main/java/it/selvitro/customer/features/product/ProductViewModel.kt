/*
 * Holds the state behind one catalogue card's detail screen. load fetches the product detail, and
 * for a tour its operator offers in parallel, then derives availability, the boat booking and the
 * tour operator, coach and experience choices from the result. Choice setters write both the
 * Compose state and the SavedStateHandle under the companion keys, so the values read back at
 * construction survive a rebuild. openTourRequest builds the request form from the current
 * choices, and the form is rebuilt with its draft carried over when the operator or coach provider
 * switches. loadTransport runs separately, keyed by its inputs, and pushes its quote into any open
 * form through transportChoice.
 */
package it.selvitro.customer.features.product

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.customer.api.ExperienceChoice
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.api.TourNcc
import it.selvitro.customer.api.TourNccChoice
import it.selvitro.customer.api.TourOperator
import it.selvitro.customer.api.TourOperatorsPayload
import it.selvitro.customer.api.TourTransport
import it.selvitro.customer.api.TourTransportLoading
import it.selvitro.customer.api.TransferLocation
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.Departure
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.system.loadStateOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Detail loading for one catalogue card — a product ([ProductKind.BOAT] / [ProductKind.SCOOTER])
 * or a dated [ProductKind.TOUR] — together with its booking presentation state.
 *
 * - The LOADED detail plus every booking sub-model (availability, tour operators, the tour
 *   request flow, the boat booking) — live Compose state that a load, a refresh or an action
 *   mutates; the screen only renders them.
 * - A CHOICE MADE (an operator, a route, a boat option, a coach departure) is mirrored into
 *   [SavedStateHandle] so it survives a screen rebuild.
 */
class ProductViewModel(
    private val graph: AppGraph,
    private val kind: ProductKind,
    private val slug: String,
    private val saved: SavedStateHandle = SavedStateHandle(),
    private val departure: String? = null,
) : ViewModel() {

    /**
     * The running load coroutine. load cancels it before starting another, and the catch block
     * compares against it to tell whether the cancelled coroutine is still the current load.
     */
    private var job: Job? = null
    /**
     * Language of the last load call. Together with job and state it decides whether a repeated
     * load call can be skipped.
     */
    private var language: String? = null

    /**
     * Moves from Idle to Loading to whatever loadStateOf returns. It falls back to Idle only when
     * the current load is cancelled before finishing.
     */
    var state by mutableStateOf<LoadState<ProductDetail>>(LoadState.Idle)
        private set

    /** Availability for the loaded detail, reset only when the product changes. */
    var availability by mutableStateOf<AvailabilityModel?>(null)
        private set

    /**
     * Seeded from saved. Each load then replaces it with the id BoatPresentation.resolve returns
     * for it, so a saved id acts only as the starting preference.
     */
    var selectedBoatOptionId by mutableStateOf(saved.get<String>(KEY_BOAT_OPTION))
        private set
    /**
     * Created per product in load. A reload that returns the same card id refreshes this instance
     * rather than replacing it.
     */
    var boatBooking by mutableStateOf<BoatBookingModel?>(null)
        private set
    var routesExpanded by mutableStateOf(saved.get<Boolean>(KEY_ROUTES_EXPANDED) ?: false)
        private set
    /**
     * Filled from the offers fetched alongside a TOUR load. For other kinds applyTourOperators
     * never runs, so the list stays empty.
     */
    var tourOperators by mutableStateOf(listOf<TourOperator>())
        private set

    /**
     * The offer of the operator chosen to run this visit, defaulting to the first listed.
     * Persisted in [saved], and kept across reloads while that operator still offers this tour.
     */
    var selectedOfferId by mutableStateOf(saved.get<String>(KEY_OFFER))
        private set
    /**
     * Coach offer from the same tour payload. When nccChoice resolves from it, the request form
     * gets that choice instead of an operator card.
     */
    var tourNcc by mutableStateOf<TourNcc?>(null)
        private set

    /** The coach departure the visitor chose, persisted in [saved]. null until chosen. */
    var nccDeparture by mutableStateOf(saved.get<String>(KEY_NCC_DEPARTURE))
        private set

    /** The coach company chosen for that departure, persisted in [saved]. */
    var nccProvider by mutableStateOf(saved.get<String>(KEY_NCC_PROVIDER))
        private set

    /**
     * Non-null while the request form is open. openTourRequest replaces it and closeTourRequest
     * clears it.
     */
    var tourRequest by mutableStateOf<TourRequestModel?>(null)
        private set
    /**
     * Set only when the tour payload has experience offers but neither operators nor a coach
     * offer.
     */
    var experienceChoice by mutableStateOf<ExperienceChoice?>(null)
        private set

    /** Coach hop to this tour's departure point (null = not offered). */
    var transport by mutableStateOf<TourTransport?>(null)
        private set

    /** Whether the visitor wants the hop added. */
    var transportOn by mutableStateOf(saved.get<Boolean>(KEY_TRANSPORT_ON) ?: false)
        private set

    /** Where they're starting from (departure slug). null until chosen. */
    var transportFrom by mutableStateOf(saved.get<String>(KEY_TRANSPORT_FROM))
        private set

    /**
     * Whether the boarding-point list is open. The screen sets it directly, and chooseDeparture
     * closes it.
     */
    var departuresShown by mutableStateOf(false)

    /** The chosen coach operator; null = not yet chosen. */
    var transportOperator by mutableStateOf<String?>(null)
        private set

    /** Bumped when the request form reports a transport price change, so [loadTransport] re-quotes. */
    var transportRefresh by mutableStateOf(0)
        private set

    /** The scope the request form sends a booking from. */
    val sendScope: CoroutineScope get() = viewModelScope

    /**
     * Recomputed on every read by TourNccChoice.resolve, from tourNcc and the two persisted NCC
     * ids.
     */
    val nccChoice: TourNccChoice?
        get() = TourNccChoice.resolve(tourNcc, nccDeparture, nccProvider)

    /** The operator behind [selectedOfferId], or the first when none is chosen. */
    val selectedOperator: TourOperator?
        get() = tourOperators.firstOrNull { it.offerId == selectedOfferId } ?: tourOperators.firstOrNull()

    /** Party size the coach is priced for; 2 until the request form is open. */
    val transportGuests: Int get() = tourRequest?.seats ?: 2

    /**
     * What to attach to the booking — null unless an available quote with a boarding point is
     * loaded and the hop is switched on.
     */
    val transportChoice: VisitTransportChoice?
        get() {
            // Three gates apply: a loaded quote that is available and switched on, and a boarding
            // point. For example, loadTransport clears from when no departure was wanted, so such
            // a quote yields null here even with the hop on.
            val current = transport ?: return null
            if (!current.available || !transportOn) return null
            val from = current.from ?: return null
            return VisitTransportChoice(
                fromSlug = from.slug,
                fromName = from.name,
                quote = current.quote,
                startTime = current.startTime,
                listino = current.listino,
            )
        }

    /** Inputs of the last transport lookup, so an unchanged request doesn't refetch. */
    private var transportKey: String? = null
    private var transportJob: Job? = null

    /** Transfer locations, fetched once per screen instead of once per departure tried. */
    private var locations: List<TransferLocation>? = null

    /**
     * Writes the Compose state and the saved copy together, as every select method here does, so a
     * rebuild restores the same value.
     */
    fun selectNccDeparture(slug: String) {
        nccDeparture = slug
        saved[KEY_NCC_DEPARTURE] = slug
    }

    fun selectNccProvider(providerId: String) {
        nccProvider = providerId
        saved[KEY_NCC_PROVIDER] = providerId
    }

    /**
     * True whenever an experience choice exists. Otherwise TourRequestRules decides from the
     * detail, the operators and the coach offer.
     */
    fun usesShortRequest(detail: ProductDetail): Boolean =
        experienceChoice != null || TourRequestRules.usesShortRequest(detail, tourOperators, tourNcc)

    fun selectOperator(offerId: String?) {
        selectedOfferId = offerId
        // A null id is stored too, which clears the persisted choice.
        saved[KEY_OFFER] = offerId
    }

    /** Opens the tour-request form with the current operator preselected. */
    fun openTourRequest(detail: ProductDetail, strings: Strings) {
        // The operator card is dropped whenever a coach choice resolves, so the form carries at
        // most one of the two.
        tourRequest = TourRequestModel(
            detail = detail,
            operatorCard = if (nccChoice == null) selectedOperator else null,
            strings = strings,
            ncc = nccChoice,
            experience = experienceChoice?.selection,
        ).also {
            // Seeded from the current transport state. toggleTransport and loadTransport later
            // overwrite it through tourRequest while the form stays open.
            it.transport = transportChoice
            // A changed transport price changes the key of the next transport lookup.
            it.onTransportPriceChanged = { transportRefresh += 1 }
        }
    }

    /**
     * Swaps the chosen operator while the form is open, carrying the draft across.
     *
     * Ignored while a send is in flight or when that operator is already the form's.
     */
    fun switchTourOperator(offerId: String, detail: ProductDetail, strings: Strings) {
        val current = tourRequest ?: return
        if (current.isBusy || current.operatorCard?.offerId == offerId) return
        // Order matters: the choice is committed first because openTourRequest reads it through
        // selectedOperator. The old send is cancelled before its form is replaced, and carryFrom
        // runs only once the new form exists.
        selectOperator(offerId)
        current.cancelSend()
        openTourRequest(detail, strings)
        tourRequest?.carryFrom(current)
    }

    /** The same swap, for the coach company. */
    fun switchNccProvider(providerId: String, detail: ProductDetail, strings: Strings) {
        val current = tourRequest ?: return
        if (current.isBusy || current.ncc?.op?.providerId == providerId) return
        // Same order as switchTourOperator. The provider is committed first because
        // openTourRequest reads it through nccChoice.
        selectNccProvider(providerId)
        current.cancelSend()
        openTourRequest(detail, strings)
        tourRequest?.carryFrom(current)
    }

    /** Toggles the hop on/off. */
    fun toggleTransport(on: Boolean) {
        transportOn = on
        saved[KEY_TRANSPORT_ON] = on
        // Mirror into the open form when there is one.
        tourRequest?.transport = transportChoice
    }

    /** Choose the boarding point the coach should collect from. */
    fun chooseDeparture(slug: String) {
        departuresShown = false
        // No fetch happens here. The new slug changes the key that the next loadTransport call
        // builds, and that call refetches.
        transportFrom = slug
        saved[KEY_TRANSPORT_FROM] = slug
    }

    /** Choose which coach operator to ride with. */
    fun chooseTransportOperator(id: String) {
        // Feeds loadTransport's key, so the next call requests this operator's quote.
        transportOperator = id
    }

    /** Closes the form, cancelling a send still in flight. */
    fun closeTourRequest() {
        // Stopping the send before dropping the reference means a discarded form's request isn't
        // left running.
        tourRequest?.cancelSend()
        tourRequest = null
    }

    fun selectBoatOption(id: String?) {
        selectedBoatOptionId = id
        saved[KEY_BOAT_OPTION] = id
        // Forwarded to the live booking model as well. load also calls this after resolving the
        // option.
        boatBooking?.select(id)
    }

    fun expandRoutes() {
        // Only ever set to true here.
        routesExpanded = true
        saved[KEY_ROUTES_EXPANDED] = true
    }

    /**
     * Fetches the coach quote for this dated tour.
     *
     * Keyed so a change of departure, party size, language, date, time, operator or a re-quote
     * refetches, but a recomposition doesn't. A lookup still in flight is cancelled by the next
     * one, and a stale answer is dropped.
     */
    fun loadTransport(language: String) {
        if (kind != ProductKind.TOUR) return
        val guests = transportGuests
        // Default to the visitor's departure so the card is pre-answered; they can still change it.
        val wanted = transportFrom ?: graph.departure.current?.slug
        // Date and time narrow the quote to one sailing, so a change of either must refetch.
        val date = tourRequest?.date
        // The chosen operator is part of the key, so switching operators refetches.
        val chosenOperator = transportOperator
        val time = tourRequest?.time
        // A re-quote must refetch even when nothing else moved, so the refresh counter is in the key.
        val refresh = transportRefresh
        // Example: wanted "a", 2 guests, language "it", no date, operator or time, refresh 0 gives
        // "a|2|it||||0". Absent values become empty fields, so a null and an empty value produce
        // the same key.
        val key = "${wanted ?: ""}|$guests|$language|${date ?: ""}|${chosenOperator ?: ""}|${time ?: ""}|$refresh"
        if (key == transportKey) return
        // The key is stored before the API check below. If graph.api isn't a TourTransportLoading,
        // later calls with the same inputs return at the key comparison.
        transportKey = key
        // Cancelling the previous job leaves the stale check below as a second guard against an
        // older coroutine that has already passed its last suspension.
        transportJob?.cancel()
        val source = graph.api as? TourTransportLoading ?: return

        // Only an available quote counts; a failed lookup reads as none.
        suspend fun fetch(from: String?): TourTransport? = try {
            // An unavailable quote is turned into null here, so callers only ever see available
            // quotes or none.
            source.tourTransport(slug, from, guests, date, chosenOperator, time, refresh).takeIf { it.available }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }

        transportJob = viewModelScope.launch {
            var current = fetch(wanted)

            // The API names every place it can collect from; if the chosen one isn't among them,
            // ask again from the nearest listed place.
            if (current != null && wanted != null && current.departures.isNotEmpty() &&
                current.departures.none { it.slug == wanted }
            ) {
                // Fetched at most once per view model. A failed fetch caches an empty list, which
                // later calls reuse.
                val all = locations ?: try {
                    graph.api.transferLocations()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    emptyList()
                }
                locations = all
                // When no nearest listed place is found, or the second fetch yields nothing, the
                // first quote is kept as is.
                val nearest = VisitTransportCopy.nearest(wanted, current.departures, all)
                if (nearest != null) {
                    val again = fetch(nearest.slug)
                    if (again != null) current = again
                }
            }

            if (transportKey != key) return@launch // a newer lookup took over — don't stamp a stale quote
            // For example, with no transportFrom and no current departure, an available quote is
            // shown but with from and quote cleared, so transportChoice stays null until the
            // visitor picks a point.
            transport = when {
                // No boarding point asked for: keep the quote but preselect nothing.
                wanted == null -> current?.copy(from = null, quote = null)
                else -> current
            }
            // Surface the fare in the booking price card.
            tourRequest?.transport = transportChoice
        }
    }

    fun load(language: String, force: Boolean = false) {
        // A repeat call with the same language returns while a load is running or after one
        // succeeded. A new language, a failed previous load or force = true starts over.
        if (!force && this.language == language && (job?.isActive == true || state is LoadState.Loaded)) return
        job?.cancel()
        this.language = language
        state = LoadState.Loading
        job = viewModelScope.launch {
            try {
                // Tour offers are fetched alongside the detail.
                val pending = (kind == ProductKind.TOUR).takeIf { it }?.let { async { operatorsOrEmpty() } }
                // A nearby departure is sent only for scooters whose departure came from GPS. The
                // departure argument is passed only for boats.
                val nearby = graph.departure.current?.takeIf {
                    kind == ProductKind.SCOOTER && it.origin == Departure.Origin.GPS
                }?.slug
                val next = loadStateOf { graph.api.product(kind, slug, nearby, departure.takeIf { kind == ProductKind.BOAT }) }
                // Operators are applied before state changes, so the screen sees them no later
                // than the detail. This happens even when the detail failed.
                pending?.await()?.let { applyTourOperators(it) }
                if (next is LoadState.Loaded && next.value.card.kind != ProductKind.BOAT) {
                    val id = next.value.card.id
                    // Rebuilt only when the card id changes, so a refresh of the same product
                    // keeps the existing availability model.
                    if (availability?.id != id) availability = AvailabilityModel.forProduct(next.value)
                }
                if (next is LoadState.Loaded) {
                    next.value.boat?.let { boat ->
                        val option = BoatPresentation.resolve(boat, selectedBoatOptionId)
                        if (boatBooking?.detail?.card?.id == next.value.card.id) {
                            boatBooking?.refresh(next.value)
                        } else {
                            boatBooking = BoatBookingModel.forProduct(next.value, option?.id)
                        }
                        // Persists the resolved option, possibly null, and forwards it to the
                        // booking model just set.
                        selectBoatOption(option?.id)
                    }
                }
                state = next
            } catch (e: CancellationException) {
                // Resets to Idle only if this coroutine is still the current job and never got a
                // result. A load cancelled by a newer one leaves that newer load's Loading state
                // alone.
                if (job == coroutineContext[Job] && state == LoadState.Loading) state = LoadState.Idle
                throw e
            }
        }
    }

    /**
     * A failed offers request becomes an empty payload, which reads as no operators, no coach and
     * no experience offers.
     */
    private suspend fun operatorsOrEmpty(): TourOperatorsPayload = try {
        graph.api.tourOffers(slug)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        TourOperatorsPayload()
    }

    private fun applyTourOperators(payload: TourOperatorsPayload) {
        tourOperators = payload.operators
        // Keep a chosen operator while it still offers this tour. Only fall back to the first
        // when there is no prior choice, or the chosen operator no longer offers it.
        if (selectedOfferId == null ||
            tourOperators.none { it.offerId == selectedOfferId }
        ) selectOperator(tourOperators.firstOrNull()?.offerId)
        tourNcc = payload.ncc
        // Built only for tours with no operators and no coach offer. Otherwise it becomes null,
        // which also clears one left over from an earlier load.
        experienceChoice = payload.experience?.offers.orEmpty()
            .takeIf { tourOperators.isEmpty() && payload.ncc == null && it.isNotEmpty() }
            ?.let(::ExperienceChoice)
        // Default to the first departure when the chosen one isn't offered.
        val ncc = payload.ncc ?: return
        if (ncc.departures.none { it.slug == nccDeparture }) {
            ncc.firstDeparture?.let { selectNccDeparture(it.slug) }
        }
        // Take the provider the resolver picks for the departure just committed to.
        TourNccChoice.resolve(ncc, nccDeparture, nccProvider)?.op
            ?.providerId?.let(::selectNccProvider)
    }

    /**
     * SavedStateHandle keys read back in the property initialisers. Renaming one stops an earlier
     * saved value from being restored.
     */
    private companion object {
        const val KEY_ROUTES_EXPANDED = "boat.routesExpanded"
        const val KEY_BOAT_OPTION = "boat.option"
        const val KEY_OFFER = "tour.offer"
        const val KEY_NCC_DEPARTURE = "tour.ncc.departure"
        const val KEY_NCC_PROVIDER = "tour.ncc.provider"
        const val KEY_TRANSPORT_ON = "tour.transport.on"
        const val KEY_TRANSPORT_FROM = "tour.transport.from"
    }
}
