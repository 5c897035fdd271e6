/*
 * Loads the per-operator transfer offers for one fixed route request, tracks the traveller's
 * operator and vehicle choice, and moves a sheet through the CHOOSE, DETAILS and EXTRAS steps
 * before submitting either a tender or a paid direct booking. Every field the screen reads is
 * Compose snapshot state, so each assignment triggers recomposition, and most setters are private
 * so changes go through the methods. The network work in load, requestQuote, pay, send and
 * openSheet runs in viewModelScope. Each of these rethrows cancellation and turns any other
 * failure into null, a flag or form.error. The selection is stored only as a provider id plus an
 * optional explicit vehicle. The selected, selectedVehicle and offering getters recompute from the
 * loaded comparison on every read.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.DraftQuote
import it.selvitro.customer.api.TransferAddonsCatalog
import it.selvitro.customer.api.TransferFacts
import it.selvitro.customer.api.TransferOperators
import it.selvitro.customer.api.Vehicle
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.product.TourRequestRules
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.system.valueOrNull
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Drives the drivers comparison: loads the per-operator offers for the chosen route/date and
 * turns the traveller's choice into either a tender or a direct, paid booking.
 */
class TransferDriversViewModel(
    internal val graph: AppGraph,
    val request: TransferQuoteModel.QuoteRequest,
) : ViewModel() {

    /**
     * Chooses what send submits: TENDER runs startTender and DIRECT runs bookDirect.
     */
    enum class Sheet { TENDER, DIRECT }

    /**
     * Backs the single-flight check in load. bookDirect clears it so that its forced reload starts
     * even while an earlier load job is still running.
     */
    private var loadJob: Job? = null
    /**
     * Shared by pay and send, so only one submission runs at a time. While this job is active,
     * both return without validating.
     */
    private var sendJob: Job? = null

    /** The operators comparison load state. */
    var state: LoadState<TransferOperators> by mutableStateOf(LoadState.Idle)
        /**
         * Moves from Idle to Loading to Loaded or Failed on each load. dto reads its value only in
         * the Loaded case.
         */
        private set

    /** The selected operator's provider id. */
    var selectedId: String? by mutableStateOf(null)
        /**
         * Kept across reloads while the operator is still listed. load re-anchors it to the first
         * operator when it vanishes, or to null when the list is empty.
         */
        private set

    /** The vehicle the traveller explicitly picked, or null for the default. */
    private var chosenVehicle: Vehicle? by mutableStateOf(null)

    /** Sort the list by price; off by default. */
    var sortByPrice: Boolean by mutableStateOf(false)

    /** The open sheet, or null. */
    var sheet: Sheet? by mutableStateOf(null)
        /**
         * Set by openSheet. Cleared by back from DETAILS, by dismissSheet, and by bookDirect when
         * the draft is no longer instant.
         */
        private set

    /**
     * Replaced wholesale by openSheet when the sheet kind changes or the name is blank. Otherwise
     * the same form object keeps what was typed.
     */
    var form: TransferContactForm by mutableStateOf(TransferContactForm(offerAccount = true))
        private set

    /**
     * True for the whole of a submission. While it is set, back swallows the press and
     * dismissSheet does nothing, so the sheet cannot close mid-payment.
     */
    var busy: Boolean by mutableStateOf(false)
        private set

    /**
     * Set only by finish, with a Paid or Pending result. A canceled or failed payment leaves it
     * null.
     */
    var booked: TransferPayResult? by mutableStateOf(null)
        private set

    /** A tender job id to open conversationally; consumed by the screen. */
    var openedTender: String? by mutableStateOf(null)
        private set

    /** The signed-out instant path: sign in, then the same sheet continues. */
    var awaitingSignIn: Boolean by mutableStateOf(false)

    /** A one-line notice shown over the list (e.g. "no instant booking now"). */
    var notice: String? by mutableStateOf(null)

    // ---- the extras flow ----

    var step: Step by mutableStateOf(Step.CHOOSE)
        /**
         * CHOOSE means no sheet page. openSheet and applyExtras move to DETAILS, openExtras moves
         * to EXTRAS, and back walks EXTRAS to DETAILS to CHOOSE.
         */
        private set
    /** Starts from the request's extras. */
    var extras: TransferExtras by mutableStateOf(request.extras)
        /**
         * Changes only through updateExtras, which can strip the return date and time before
         * storing.
         */
        private set
    /** Seeded from the request's pickup info. */
    var arrival: Arrival by mutableStateOf(
        if (request.extras.pickupInfo == PickupInfo.TRAIN) Arrival.TRAIN else Arrival.FLIGHT,
    )
    /**
     * bookDirect sends the trimmed text cut to 160 characters when it is at least 3 characters
     * long. For example, "  Hotel  " is sent as "Hotel", while "ab" falls back to the destination
     * name.
     */
    var dropoff: String by mutableStateOf("")
    /** The server quote for the selection. A non-instant draft leaves this null. */
    var quote: DraftQuote? by mutableStateOf(null)
        /**
         * requestQuote fills this only from a complete instant draft. bookDirect also stores
         * whatever draft it fetches, and clears it again when that draft is not instant.
         */
        private set
    var quoting: Boolean by mutableStateOf(false)
        private set
    /**
     * Set when the draft call throws, or when the draft lacks instant mode, payNow or total. Reset
     * at the start of each requestQuote and by updateExtras when quoted fields change.
     */
    var quoteFailed: Boolean by mutableStateOf(false)
        private set
    /** The add-ons catalogue, fetched once the extras step opens. */
    var catalog: TransferAddonsCatalog? by mutableStateOf(null)
        /**
         * Filled by openExtras. It stays null after a failed fetch, so a later openExtras tries
         * again.
         */
        private set
    /** The shared instant-pay flow. */
    private val payment: TransferPayment = TransferPayment(
        api = { graph.transferLive },
        presenter = { graph.paymentPresenter },
        config = { graph.paymentsConfig() },
    )

    /** Route facts; null until loaded or when the fetch failed. */
    var facts: TransferFacts? by mutableStateOf(null)
        private set

    /**
     * The comparison load starts at construction. The route facts fetch runs alongside it only
     * when both ends of the route are known.
     */
    init {
        load()
        // A failed fetch leaves the facts null.
        request.from?.let { f ->
            request.to?.let { t ->
                viewModelScope.launch {
                    // Assigned once when the coroutine finishes. A missing end or a thrown error
                    // leaves facts null.
                    facts = try {
                        graph.transferLive.transferFacts(f.slug, t.slug)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                }
            }
        }
    }

    /**
     * Generated once per view model and placed in both the handed-off message and the click body,
     * so a recorded click and its message share the same code.
     */
    val waCode: String = TenderWhatsAppLink.newCode()

    /**
     * Guards requestOffersOnWhatsApp against double taps until the hand-off message is set.
     */
    var waOpening: Boolean by mutableStateOf(false)
        private set

    /** The WhatsApp message to hand off; consumed by the screen. */
    var pendingWhatsApp: String? by mutableStateOf(null)
        private set

    /** The request the step computes its copy from. */
    val current: TransferQuoteModel.QuoteRequest get() = request.copy(extras = extras)

    /** True when the extras need a server-computed total. */
    val hasServices: Boolean get() = TransferExtrasStepRules.needsServerTotal(extras)
    /** True when every chosen extra is priced for the selected vehicle. */
    val servicesDirect: Boolean get() = TransferExtrasStepRules.allPriced(extras, selectedVehicle?.addons)
    /** True when every started service is fully described — the summary CTA's eligibility. */
    val servicesComplete: Boolean
        get() = (extras.stop == null || extras.stop!!.label.trim().length >= 2) &&
            (extras.secondPickup == null || extras.secondPickup!!.trim().length >= 3)

    /**
     * Replace the extras. Unpriced extras drop the return leg; a change to the quoted request
     * clears the quote.
     */
    fun updateExtras(next: TransferExtras) {
        val before = extras
        // An extra that is not priced for the selected vehicle drops the return leg. For example,
        // an unpriced stop with a return date stores the extras with returnDate and returnTime
        // both null.
        extras = if (TransferExtrasStepRules.allPriced(next, selectedVehicle?.addons)) {
            next
        } else {
            next.copy(returnDate = null, returnTime = null)
        }
        // Compares against the stored, possibly stripped value. Fields outside this list, such as
        // child seat ages, keep the current quote.
        if (
            before.stop != extras.stop ||
            before.secondPickup != extras.secondPickup ||
            before.disposalHours != extras.disposalHours ||
            before.returnDate != extras.returnDate ||
            before.returnTime != extras.returnTime
        ) {
            quote = null
            quoteFailed = false
        }
    }

    // ---- navigation ----

    /** Open the services step and fetch the catalogue once. No selection resets, no quote reset. */
    fun openExtras() {
        // The step changes before the route checks, so the page opens even when an end is missing
        // and no catalogue can be fetched.
        step = Step.EXTRAS
        val f = request.from ?: return
        val t = request.to ?: return
        // Only fetches while no catalogue is held. A successful fetch is therefore reused for the
        // rest of this view model's life.
        if (catalog == null) {
            viewModelScope.launch {
                catalog = try {
                    graph.transferLive.transferAddons(
                        f.slug, t.slug, request.pax, if (request.largeLuggage) "large" else "cabin",
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /** Return to the details step. */
    fun applyExtras() {
        step = Step.DETAILS
    }

    /** Back within the opened sheet. Returns false on the first step, where the host handles dismissal. */
    fun back(): Boolean {
        // Returns true so the host treats the press as handled, without moving during a
        // submission.
        if (busy) return true
        when (step) {
            Step.EXTRAS -> step = Step.DETAILS
            Step.DETAILS -> {
                step = Step.CHOOSE
                sheet = null
            }
            Step.CHOOSE -> return false
        }
        return true
    }

    /** Fetch a checkout draft; only an instant draft with a price and a total becomes the quote. */
    fun requestQuote() {
        // Ignored while a quote is in flight, and when no operator or vehicle option is selected.
        if (quoting) return
        val op = selected ?: return
        val v = selectedVehicle ?: return
        viewModelScope.launch {
            quoting = true
            quoteFailed = false
            try {
                val item = TransferLiveCopy.draftItem(current, v.vehicle, op.providerId)
                val draft = graph.api.createCheckoutDraft(item)
                // For example, an instant draft with payNow but no total sets quoteFailed, leaving
                // quote as it was.
                if (draft.mode == "instant" && draft.payNow != null && draft.total != null) quote = draft
                else quoteFailed = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                quoteFailed = true
            } finally {
                quoting = false
            }
        }
    }

    /** The summary's CTA: book directly; signed-out travellers are asked to sign in first. */
    fun pay(strings: Strings) {
        // Shares the guard with send, so tapping pay during a tender or booking does nothing.
        if (sendJob?.isActive == true) return
        val problem = form.validationError(strings)
        if (problem != null) {
            form.error = problem
            return
        }
        form.error = null
        // The sign-in check comes after validation, so a signed-out traveller is only asked to
        // sign in once the form passes.
        if (!graph.session.isSignedIn) {
            awaitingSignIn = true
            return
        }
        // Cleared before launching so the screen stops showing the sign-in prompt while the
        // booking runs.
        awaitingSignIn = false
        sendJob = viewModelScope.launch {
            busy = true
            try {
                // bookDirect fetches the draft itself when no quote is held.
                bookDirect(strings)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError.Unauthorized) {
                // An expired session during booking sends the traveller back to sign in instead of
                // showing a form error.
                awaitingSignIn = true
            } catch (e: Exception) {
                form.error = TransferLiveCopy.error(e, strings)
            } finally {
                busy = false
            }
        }
    }

    /** Load (or replace) the comparison for the current route/date/pax. Single-flight. */
    fun load() {
        // A reload while one is running is ignored. A request missing either end never loads, and
        // state stays Idle.
        if (loadJob?.isActive == true) return
        val f = request.from ?: return
        val t = request.to ?: return
        loadJob = viewModelScope.launch {
            // Showing Loading replaces the previous Loaded value, so dto and the list are empty
            // until the new result arrives.
            state = LoadState.Loading
            state = try {
                val ops = graph.transferLive.transferOperators(
                    f.slug,
                    t.slug,
                    request.dateString,
                    request.timeString,
                    request.pax,
                    if (request.largeLuggage) "large" else "cabin",
                )
                // Keep the selection across a refresh, re-anchor if the operator vanished.
                if (selectedId == null || ops.operators.none { it.providerId == selectedId }) {
                    // For example, if the selected provider is absent from the new list, the first
                    // listed operator becomes selected and the explicit vehicle is forgotten.
                    selectedId = ops.operators.firstOrNull()?.providerId
                    chosenVehicle = null
                    quote = null
                }
                // Extras that need a quote mark the whole comparison accordingly.
                val shaped = if (request.extras.needsQuote) ops.copy(needsQuote = true) else ops
                // needsQuote from the request's extras overrides the server's flag only in the
                // true direction.
                LoadState.Loaded(shaped)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors that are not ApiError are reported as a server error with code -1.
                LoadState.Failed(e as? ApiError ?: ApiError.Server(-1))
            }
        }
    }

    /**
     * Null while Idle, Loading or Failed, which makes every derived selection getter null or
     * empty.
     */
    val dto: TransferOperators? get() = state.valueOrNull

    val selected: TransferOperators.Operator?
        get() = dto?.operators?.firstOrNull { it.providerId == selectedId }

    /** The option the current vehicle selection lands on, else the operator's cheapest fitting one. */
    val selectedVehicle: TransferOperators.VehicleOption?
        get() {
            // No selected operator means no vehicle option, which makes requestQuote and
            // bookDirect return early.
            val op = selected ?: return null
            return TransferLiveCopy.optionOf(op, vehicle) ?: op.cheapestFitting
        }

    /**
     * Falls back from the explicit pick, to the comparison's required vehicle, to SEDAN.
     */
    val vehicle: Vehicle get() = chosenVehicle ?: dto?.requiredVehicle ?: Vehicle.SEDAN

    /** The visible list for the current vehicle and sort order. */
    val offering: List<TransferOperators.Operator>
        get() = dto?.let { TransferLiveCopy.offering(it, vehicle, sortByPrice) } ?: emptyList()

    /**
     * The single list-wide vehicle selection. When the selected operator cannot serve the chosen
     * vehicle, the first operator offering it is selected instead.
     */
    fun pickVehicle(v: Vehicle) {
        // Stored first so that offering below is already filtered by the new vehicle.
        chosenVehicle = v
        quote = null
        val current = selected
        // The current operator is kept when it has an option for the vehicle.
        if (current != null && TransferLiveCopy.optionOf(current, v) != null) return
        // Otherwise the first operator in the refiltered, sorted list is selected. An empty list
        // sets the selection to null.
        selectedId = offering.firstOrNull()?.providerId
    }

    /** Whether the selected operator goes to the tender instead of the direct sheet. */
    val goesToTender: Boolean get() = TransferLiveCopy.goesToTender(dto, selected)

    fun select(op: TransferOperators.Operator) {
        if (selectedId != op.providerId) quote = null
        // Selecting another operator must not silently bring its fold's vehicle along.
        if (selectedId != op.providerId && TransferLiveCopy.optionOf(op, vehicle) == null) {
            chosenVehicle = null
        }
        selectedId = op.providerId
    }

    /** Only a fitting option can be chosen. */
    fun chooseVehicle(option: TransferOperators.VehicleOption) {
        // A non-fitting option is silently ignored.
        if (option.fits) {
            chosenVehicle = option.vehicle
            quote = null
        }
    }

    /** Select the operator and its vehicle together. */
    fun selectCar(op: TransferOperators.Operator, option: TransferOperators.VehicleOption) {
        // Sets both values directly, without the fits check that chooseVehicle applies.
        selectedId = op.providerId
        chosenVehicle = option.vehicle
        quote = null
    }

    fun openSheet(kind: Sheet) {
        // Read once, so the form seeding and the profile fetch below agree even if the session
        // changes meanwhile.
        val wasSignedIn = graph.session.isSignedIn
        awaitingSignIn = false
        // Reopening the sheet we were closed on keeps what the traveller already typed (a
        // sign-in bounce must not erase their form); only a different intent starts clean.
        if (sheet != kind || form.name.isBlank()) {
            // The account offer is shown only to signed-out travellers opening the tender sheet.
            val next = TransferContactForm(offerAccount = !wasSignedIn && kind == Sheet.TENDER)
            // Prefills from the cached profile, if one is held, before the blank-field defaults
            // below.
            graph.account.profile?.let(next::prefill)
            if (next.phone.isBlank()) {
                // A blank phone gets the locale's default prefix plus a trailing space, ready for
                // the number.
                next.phone = TourRequestRules.defaultPrefix(
                    graph.appState.locale,
                    Locale.getDefault().country,
                ) + " "
            }
            // The flight the chooser already captured must not be re-typed — seed once, editable.
            if (next.flight.isBlank()) next.flight = request.extras.pickupNumber.trim()
            // For signed-in travellers this overwrites any prefilled email with the session
            // account's, or with an empty string.
            if (wasSignedIn) next.email = graph.session.account?.email.orEmpty()
            form = next
        }
        sheet = kind
        step = Step.DETAILS
        // Fetches the profile only when signed in and none is cached. The result is cached in
        // graph.account and prefilled into whichever form is current when it arrives.
        if (wasSignedIn && graph.account.profile == null) {
            viewModelScope.launch {
                val profile = try {
                    graph.accountApi.profile()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    null
                }
                profile?.let {
                    graph.account.profile = it
                    form.prefill(it)
                }
            }
        }
    }

    fun dismissSheet() {
        // While busy, the sheet stays open and the step does not change.
        if (!busy) {
            sheet = null
            // Close the whole thing — reopening starts at the drivers list, not a stale
            // mid-details step.
            step = Step.CHOOSE
        }
    }

    fun consumeTender() {
        openedTender = null
    }

    /**
     * Records the WhatsApp click (waiting at most 1.5 s), then hands the prefilled message to the
     * screen even when the record failed.
     */
    fun requestOffersOnWhatsApp(fallback: String) {
        // Ignored while a previous hand-off is still pending.
        if (waOpening) return
        // Built before the click is recorded, from the comparison's template if any, the code and
        // the fallback text.
        val handoff = TenderWhatsAppLink.message(dto?.tenderWhatsApp, waCode, fallback)
        val body = TenderWhatsAppLink.clickBody(waCode, InstallationId.current(graph.prefs))
        waOpening = true
        viewModelScope.launch {
            try {
                // On timeout this yields null instead of throwing, so a slow record just moves on
                // after 1.5 s.
                withTimeoutOrNull(1_500L) { graph.transferLive.trackClick(body) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Click capture must not block the hand-off.
            }
            // Reached whether the record succeeded, failed or timed out. Only cancellation skips
            // the hand-off.
            pendingWhatsApp = handoff
            waOpening = false
        }
    }

    fun consumeWhatsApp() {
        pendingWhatsApp = null
    }

    /** Submit the open sheet: start the tender or book directly. */
    fun send(strings: Strings) {
        if (sendJob?.isActive == true) return
        // Without an open sheet there is nothing to submit, and the form is not validated.
        val kind = sheet ?: return
        val problem = form.validationError(strings)
        if (problem != null) {
            form.error = problem
            return
        }
        form.error = null
        sendJob = viewModelScope.launch {
            busy = true
            try {
                // Any failure from either path lands in the catches below. busy is cleared in all
                // cases.
                if (kind == Sheet.TENDER) startTender(strings) else bookDirect(strings)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiError.Unauthorized) {
                awaitingSignIn = true
            } catch (e: Exception) {
                form.error = TransferLiveCopy.error(e, strings)
            } finally {
                busy = false
            }
        }
    }

    /** The live transfer terms version, or the fallback when the app content carries none. */
    private val termsVersion: String
        get() = graph.appState.content?.legal?.transferTermsVersion ?: TRANSFER_TERMS_FALLBACK

    /**
     * For example, a missing origin name gives " → " followed by the destination name.
     */
    private val routeLabel: String
        get() = "${request.from?.name.orEmpty()} → ${request.to?.name.orEmpty()}"

    private suspend fun startTender(strings: Strings) {
        // A local builder so the conflict retry can resend the same body with only the terms
        // version changed.
        fun body(vehicle: Vehicle, email: String?, terms: String): JsonObject =
            TransferLiveCopy.tenderBody(
                current,
                vehicle,
                form.name,
                email,
                form.normalizedPhone.orEmpty(),
                form.pickup,
                form.flight,
                terms,
                graph.appState.locale,
            )

        val signedIn = graph.session.isSignedIn
        // A guest email is used only when signed out. Signed-in tenders send a null email.
        val guestEmail = if (signedIn) null else form.normalizedEmail
        // Falls back to joining the request's date and time with "T" when the comparison has no
        // pickup time.
        val pickupAt = dto?.pickupIso ?: "${request.dateString}T${request.timeString}"
        // No guest email means no guest token.
        val guest = guestEmail?.let { graph.guestTenders.tokenFor(it, routeLabel, pickupAt) }
        // Resolves the tender vehicle from the comparison, the selected option and the class
        // derived from pax and luggage.
        val tenderVehicle = TransferLiveCopy.tenderVehicle(dto, selectedVehicle, TransferQuoteModel.vehicleClass(request.pax, request.largeLuggage))
        val job = try {
            graph.transferLive.startTransferTender(body(tenderVehicle, guestEmail, termsVersion), signedIn, guest)
        } catch (e: ApiError.Conflict) {
            // The conflict names the terms version the server requires; retry once with it.
            val version = e.code.takeIf { it.startsWith("terms_required:") }?.substringAfter(':') ?: throw e
            // Only a single retry happens. A second conflict, or a conflict code without the
            // "terms_required:" prefix, propagates to send's error handling.
            graph.transferLive.startTransferTender(body(tenderVehicle, guestEmail, version), signedIn, guest)
        }
        // A returned guest token wins over the locally issued one. Without either, nothing is
        // saved.
        if (!signedIn && guestEmail != null) {
            (job.guestToken ?: guest)?.let { token ->
                graph.guestTenders.save(
                    GuestTender(
                        job.jobId,
                        token,
                        job.ref,
                        guestEmail,
                        routeLabel,
                        pickupAt,
                    ),
                )
            }
        }
        // The screen reads this to open the tender, then clears it through consumeTender.
        openedTender = job.jobId
    }

    /**
     * Instant booking for a priced operator: resolve the draft, create the checkout intent, then
     * run the shared payment flow.
     */
    private suspend fun bookDirect(strings: Strings) {
        // These three early returns end the booking without an error message, and busy is still
        // cleared by the caller.
        val op = selected ?: return
        val veh = selectedVehicle ?: return
        val (first, last) = TourRequestRules.splitName(form.name) ?: return
        // Reuse the held quote, or fetch the draft now.
        val payload = quote ?: graph.api.createCheckoutDraft(TransferLiveCopy.draftItem(current, veh.vehicle, op.providerId)).also { quote = it }
        // Example: a held quote from requestQuote is reused here without a new draft call.
        val payNow = payload.payNow
        // A draft that is not instant, or that has no payNow amount, cannot be paid. The flow
        // resets to the list.
        if (payload.mode != "instant" || payNow == null) {
            // No longer instant-payable: tell the traveller, close the sheet and reload the list.
            notice = strings.get(R.string.transferlive_drivers_none)
            sheet = null
            quote = null
            step = Step.CHOOSE
            // Clearing the job reference lets load start despite a load that is still active.
            loadJob = null
            load()
            return
        }

        // A blank pickup is reported as the origin name.
        val reportedPickup = form.pickup.trim().ifEmpty { request.from?.name.orEmpty() }
        val reportedDropoff = dropoff.trim().take(160).takeIf { it.length >= 3 } ?: request.to?.name
        val reportedFlight = form.flight.trim().takeIf { it.isNotEmpty() }
        val checkout = graph.transferLive.transferCheckoutIntent(
            draftId = payload.draftId,
            firstName = first,
            lastName = last,
            phone = form.normalizedPhone.orEmpty(),
            pickupAddress = reportedPickup,
            dropoffAddress = reportedDropoff.orEmpty(),
            flightNumber = reportedFlight.orEmpty(),
            expectedDeposit = payNow,
            termsVersion = termsVersion,
            childSeat = extras.childSeatAges.isNotEmpty(),
            details = buildJsonObject { extras.writeDetailsTo(this) },
        )
        // A result without its own ref takes the booking's, then the payment's.
        when (val paid = payment.pay(checkout.payment, null)) {
            is TransferPayResult.Paid -> finish(TransferPayResult.Paid(paid.ref ?: checkout.booking.ref ?: checkout.payment.ref))
            is TransferPayResult.Pending -> finish(TransferPayResult.Pending(paid.ref ?: checkout.booking.ref ?: checkout.payment.ref))
            // A canceled payment leaves the sheet open with no error, so the traveller can try
            // again.
            TransferPayResult.Canceled -> Unit
            is TransferPayResult.Failed -> {
                // Uses the payment's own message when present, otherwise a generic payment error
                // string.
                form.error = paid.message ?: strings.get(R.string.tours_short_err_pay)
            }
        }
    }

    private suspend fun finish(result: TransferPayResult) {
        // Stored before the trips refresh, so the screen sees the result even if the refresh
        // fails.
        booked = result
        // Best-effort My Trips refresh; the booking itself already went through.
        try {
            // Any failure other than cancellation is swallowed, leaving the previous trips list in
            // place.
            graph.account.trips = graph.tripsLoader.trips()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    /**
     * The extras step's page within the opened transfer sheet. `DETAILS` is the contact/confirm page
     * (reached via `openSheet(...)`); `EXTRAS` is the services page.
     */
    enum class Step { CHOOSE, DETAILS, EXTRAS }

    /** How the traveller arrives at the pickup. */
    enum class Arrival { FLIGHT, TRAIN, ADDRESS }

    /**
     * The constant is read by termsVersion when the app content has no transfer terms version.
     */
    companion object {
        /** Terms version used when the app content carries none. */
        const val TRANSFER_TERMS_FALLBACK = "2026-06-27"
    }
}
