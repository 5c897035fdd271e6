/*
 * Holds the Compose state for one short tour booking and derives its seat cap, prices, day states,
 * footer action and WhatsApp summary from one of three shapes: an experience selection, an NCC
 * offer, or an operator card falling back to the product itself. Day data arrives through
 * `loadDays` (experience days or availability cells) or from `init` (operator-card cells), and
 * `pick` moves the date while keeping seats within the cap. `prepareDraft` quotes a checkout draft
 * under a key built by `draftKey`, and `quote` exposes it only while that key still matches the
 * current choice. `submit` validates the traveler, drafts again if no matching quote is held,
 * sends the request and then runs the payment, moving `phase` from Editing through Sending and
 * Paying to Sent, Booked or PaymentPending, or back to Editing. `startSend` and `cancelSend` share
 * the running job.
 */
package it.selvitro.customer.features.product

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.AvailabilityMonth
import it.selvitro.customer.api.CatalogLoading
import it.selvitro.customer.api.CheckoutDrafting
import it.selvitro.customer.api.CheckoutRequesting
import it.selvitro.customer.api.DraftQuote
import it.selvitro.customer.api.ExperienceDay
import it.selvitro.customer.api.ExperienceMode
import it.selvitro.customer.api.ExperienceRules
import it.selvitro.customer.api.ExperienceSelection
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.api.TourLive
import it.selvitro.customer.api.TourNcc
import it.selvitro.customer.api.TourNccChoice
import it.selvitro.customer.api.TourOperator
import it.selvitro.customer.api.TourTransport
import it.selvitro.customer.api.TravelerProfile
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.CalendarDay
import it.selvitro.customer.format.Money
import it.selvitro.customer.payments.DepositFlowResult
import it.selvitro.customer.payments.PaymentLauncher
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Short booking for a tour — one calendar: date, seats, traveler, optional
 * transport leg. Covers the operator-card shape (live or not), the NCC offer
 * shape and the experience shape; quotes a checkout draft and sends the request.
 */
class TourRequestModel(
    val detail: ProductDetail,
    val operatorCard: TourOperator?,
    private val strings: Strings,
    val today: String = CalendarDay.todayKey(),
    /// Country used for the default phone prefix; null when the locale has none.
    region: String? = Locale.getDefault().country.ifEmpty { null },
    /// The chosen NCC operator offer. null = the operator-card shape.
    val ncc: TourNccChoice? = null,
    /// The chosen experience-tour terms. null = the shapes above.
    val experience: ExperienceSelection? = null,
) {
    /** The tour's live state; null without an operator card. */
    val live: TourLive? get() = operatorCard?.live

    /** The departure time of an experience: the chosen time resolved against
     *  the selected day. null outside the experience shape. */
    val time: String? get() {
        // Outside the experience shape this returns null at once.
        val exp = experience ?: return null
        // The day argument is null when no date is picked or its month is not loaded yet, so the
        // rule then gets the chosen time with no day data.
        return ExperienceRules.time(chosenTime, date?.let { experienceDays[it] }, exp.mode, seats)
    }

    /** The per-date days behind the experience calendar; empty on every other shape. */
    var experienceDays: Map<String, ExperienceDay> by mutableStateOf(emptyMap())
        // Only `loadDays` and `markFull` write this. `loadDays` adds each fetched month with a map
        // plus, so a later entry replaces an earlier one for the same key. `markFull` replaces a
        // single day's entry.
        private set

    /** True when an experience month fetch failed. */
    var experienceLoadFailed: Boolean by mutableStateOf(false)
        // `loadDays` resets this at the start of every experience load, so it reflects only the
        // latest call.
        private set

    // This is the same lookup `time` makes inline. It is null when no date is picked or the day is
    // not loaded.
    val selectedDay: ExperienceDay? get() = date?.let { experienceDays[it] }

    /** A loaded experience day that is not configured takes requests only. */
    fun isRequestOnly(day: String): Boolean = experienceDays[day]?.let { !it.configured } == true

    /** The first non-blank operator name among the experience offer, the NCC
     *  operator, the operator card and the product's operator info. */
    val operatorName: String? get() = listOfNotNull(
        experience?.offer?.operatorName,
        ncc?.op?.providerName,
        operatorCard?.providerName,
        detail.operatorInfo?.name,
    ).map { it.trim() }.firstOrNull { it.isNotEmpty() }

    // With no non-blank name anywhere, this falls back to the neutral localized label and is never
    // null.
    val operatorLabel: String get() = operatorName ?: strings.get(R.string.tours_operator_neutral)

    // Returns exactly `operatorName`, without the neutral fallback that `operatorLabel` applies.
    val realOperatorName: String? get() = operatorName

    /**
     * Max party size: the experience offer's cap (narrowed to the best shared
     * slot on a shared day), the NCC operator's seats, or the operator-card /
     * product rule.
     */
    val seatsMax: Int get() = experience?.let { exp ->
        val cards = exp.offer.maxGuests(exp.mode)
        // Only SHARED mode narrows the cap, using the largest `sharedLeft` among the selected
        // day's slots. Example: offer cap 8 and slots with 3 and 5 left gives min(8, 5) = 5. With
        // no selected day, or every slot at 0, `slotLeft` is 0 and the offer's cap stands
        // unchanged.
        val slotLeft = if (exp.mode == ExperienceMode.SHARED) {
            selectedDay?.slots?.maxOfOrNull { it.sharedLeft } ?: 0
        } else 0
        if (slotLeft > 0) minOf(cards, slotLeft) else cards
    } ?: ncc?.op?.maxSeats
        ?: TourRequestRules.seatsMax(live, date, operatorCard?.maxGuests, detail.maxGuests)

    // --- the editable request ---
    var chosenTime: String? by mutableStateOf(null)

    /** The day everything below is quoted against — null until one is picked. */
    var date: String? by mutableStateOf(null)
        private set

    // Set only by `pick`. While it is false, `loadDays` may replace `date` with the first free
    // day; dates set in `init` leave it false.
    private var dateTouched = false
    // `init` clamps this starting value of 2 to `seatsMax`, so a cap of 1 starts the form at 1.
    var seats: Int by mutableStateOf(2)
        private set
    var name by mutableStateOf("")
    /** Starts with the default prefix for the language and region. */
    var phone by mutableStateOf(
        "${TourRequestRules.defaultPrefix(strings.language, region)} ",
    )
    var note by mutableStateOf("")
    // Only `submit` changes the phase.
    var phase by mutableStateOf<Phase>(Phase.Editing)
        private set
    // Set by validation, draft failures, send failures and payment results. `pick` clears it, and
    // `prepareDraft` clears only the full and expired messages.
    var error by mutableStateOf<String?>(null)
    /** The full month calendar. */
    var calendarOpen by mutableStateOf(false)
    // Starts at today's month and moves only through `moveCalendar`, within its floor and ceiling.
    var calendarMonth by mutableStateOf(CalendarDay.month(today))
        private set

    // --- the transport leg ---
    var transport: VisitTransportChoice? by mutableStateOf(null)

    /** The pickup point; sent trimmed, or null when blank. */
    var pickupAddress by mutableStateOf("")

    /** The draft's transport quote, or else the chosen leg's own quote. */
    val transportQuote: TourTransport.Quote?
        get() = quote?.transport?.let { VisitTransportCopy.fromDraft(it) } ?: transport?.quote

    /** Keys of the chosen extras. */
    var extraIds: Set<String> by mutableStateOf(emptySet())
        // Changed only by `toggleExtra`. Keys that are not among the current `extras` stay in the
        // set but count nowhere, because every consumer filters `extras` by membership.
        private set

    /** The draft key and the request ref of a request sent but not yet paid. */
    private var unpaid: Pair<String, String>? = null

    /** Invoked when a send is refused with `transport_price_changed`. */
    var onTransportPriceChanged: (() -> Unit)? = null

    // Flips one key in or out. Toggling the same key twice restores the previous set.
    fun toggleExtra(id: String) {
        extraIds = if (id in extraIds) extraIds - id else extraIds + id
    }

    /** The chosen vehicle's extras, or else the NCC operator's. */
    val extras: List<TourNcc.Extra>
        get() = vehicle?.extras?.takeIf { it.isNotEmpty() } ?: ncc?.op?.extras.orEmpty()

    /** Picks a vehicle by moving the seats into its range: above the next
     *  smaller vehicle's seats and no more than its own. */
    fun pickVehicle(v: TourNcc.Vehicle) {
        // Without an NCC offer there are no vehicles, so nothing changes.
        val op = ncc?.op ?: return
        // The lower bound is one more than the largest vehicle smaller than `v`. Example: with 4-
        // and 8-seat vehicles, picking the 8 gives minimum 5, so seats of 2 become max(2, 5) = 5,
        // then at most 8, then clamped to `seatsMax`. Picking the 4 gives minimum 1, so 6 seats
        // drop to 4.
        val minimum = (op.vehicles.filter { it.seats < v.seats }.maxOfOrNull { it.seats } ?: 0) + 1
        seats = TourRequestRules.clampSeats(maxOf(seats, minimum).coerceAtMost(v.seats), seatsMax)
    }

    // No vehicle is stored; it is recomputed from `seats`. That is why `pickVehicle` moves the
    // seats into a vehicle's range instead of setting a field.
    val vehicle: TourNcc.Vehicle? get() {
        val op = ncc?.op ?: return null
        op.vehicleFor(seats)?.let { return it }
        // No vehicle fits the group: fall back to the largest.
        return op.sortedVehicles.lastOrNull()
    }

    /** Shared experiences and per-person operator offers price by passenger;
     *  NCC and private experiences price the whole group. */
    val perPerson: Boolean get() = experience?.let { it.mode == ExperienceMode.SHARED }
        ?: if (ncc != null) false else TourRequestRules.perPerson(operatorCard, detail)

    /** Group tiers: the private experience's, or the product's own without an operator. */
    val tiers: List<ProductDetail.GroupTier>
        get() = experience?.let { if (it.mode == ExperienceMode.PRIVATE) it.offer.group?.tiers ?: emptyList() else emptyList() }
            ?: if (ncc != null || operatorCard != null) emptyList() else detail.groupTiers

    /** The unit price shown before any quote; 0 when none is known. */
    val unitPrice: Double get() = experience?.let { exp ->
        if (exp.mode == ExperienceMode.SHARED) exp.offer.shared?.pricePerPerson ?: 0.0
        else exp.offer.price(exp.mode, seats) ?: 0.0
    } ?: vehicle?.let { it.price }
        ?: operatorCard?.fromPrice?.let { it }
        ?: if (tiers.isNotEmpty()) detail.groupTier(seats)?.price ?: 0.0
        else detail.card.priceFrom ?: 0.0

    // Each chosen extra's total for the current seat count, summed and then rounded by
    // `TourRequestRules.cents`. It changes whenever the seats change.
    val extrasSum: Double
        get() = TourRequestRules.cents(extras.filter { it.key in extraIds }.sumOf { it.total(seats) })

    /** Ids of the chosen extras, sorted. */
    private val chosenExtras: List<String>
        get() = extras.filter { it.key in extraIds }.map { it.id }.sorted()

    /** The draft's total when quoted, else the local estimate including a fixed transport leg. */
    val total: Double
        get() = quote?.total
            ?: ((transport?.quote?.takeIf { it.fixed }?.total ?: 0.0).let { leg ->
                if (unitPrice > 0) TourRequestRules.total(seats, unitPrice, perPerson) + extrasSum + leg
                else 0.0
            })

    /** The seven days from today. */
    val strip: List<TourStripDay> get() = experience?.let { exp ->
        (0 until 7).mapNotNull { offset ->
            CalendarDay.adding(offset, today)
                ?.let { TourStripDay(it, state(it), it == today) }
        }
    } ?: TourRequestRules.strip(today, cells)
    // Filled by `init` from the operator card's seats left, by `loadDays` for a product-only tour,
    // and patched one day at a time by `markFull`. Outside the experience shape, `strip` and
    // `state` read their days from here.
    var cells by mutableStateOf<List<AvailabilityMonth.Day>>(emptyList())
        private set
    // False when no date is picked. True when the picked day falls outside the seven-day strip,
    // for example a date chosen from the full calendar.
    val dateOutsideStrip get() = date?.let { d -> strip.none { it.date == d } } ?: false

    // The experience time comes first. On the NCC shape the operator card is skipped, so the
    // product's departure time applies.
    val departureTime: String? get() {
        if (experience != null) return time
        if (ncc == null) operatorCard?.departureTime?.let { return it }
        return detail.departureTime
    }

    // An experience always uses the product's meeting point. The NCC departure label comes next,
    // then the operator card's point, then the meeting point again.
    val departurePlace: String? get() {
        if (experience != null) return detail.meetingPoint?.address
        ncc?.departure?.label?.let { return it }
        return operatorCard?.departurePoint ?: detail.meetingPoint?.address
    }

    // Experience days go through `ExperienceRules` with the mode and seat count, so the same day
    // can change state when the party size changes. Other shapes use the matching cell, which is
    // null when that month is not loaded.
    fun state(day: String): TourDayState = experience?.let { ExperienceRules.state(day, today, experienceDays[day], it.mode, seats) }
        ?: TourRequestRules.dayState(day, today, cells.firstOrNull { it.date == day })

    /** The draft quote, only while it still matches the current choice. */
    val quote: DraftQuote? get() {
        // No draft, or no date, means no quote.
        val current = draft ?: return null
        val day = date ?: return null
        // Example: a draft quoted for 2 seats stops matching once seats become 3, because the key
        // changes. `quote` turns null, `action` follows it, and `total` falls back to the local
        // estimate until a new draft lands.
        return if (current.first == draftKey(day)) current.second else null
    }

    // An experience also needs its picked day to be FREE. `action` is non-null exactly when a
    // matching quote exists, since `actionOf` always returns an action, so otherwise only a failed
    // draft allows sending.
    val canSend: Boolean get() = (experience == null || date?.let { state(it) } == TourDayState.FREE) &&
        date != null && phase == Phase.Editing && (action != null || draftFailed)

    /** What the quoted draft asks for. */
    val action: Action? get() = quote?.let { actionOf(it) }

    /** The footer's action: the quote's, else a local pay-now estimate, else a request. */
    val footer: Action get() {
        // A matching quote always decides the footer, ahead of both local estimates below.
        action?.let { return it }
        if (ncc != null) {
            val payNowUnit = vehicle?.payNowUnit
            if (payNowUnit != null && unitPrice > 0.0) {
                // The pay-from date and the picked day are compared as strings.
                val payFrom = ncc.op.payFrom
                val day = date
                // Before the operator's pay-from date the booking stays a request.
                if (payFrom != null && day != null && day < payFrom) return Action.Request
                // On the NCC path the pay-now unit is added once, not per seat. Example: unit 50
                // with extras of 20 and a total of 300 gives Pay(70, 230).
                val now = TourRequestRules.cents(payNowUnit + extrasSum)
                return Action.Pay(now, TourRequestRules.cents(total - now))
            }
            return Action.Request
        }
        // On the operator-card path the live pay-now unit goes through `TourRequestRules.payNow`
        // with the seat count and pricing mode. A fixed transport leg adds its own pay-now part.
        val payNowUnit = live?.payNowUnit
        if (operatorCard != null && payNowUnit != null && unitPrice > 0.0) {
            val payNow = TourRequestRules.payNow(payNowUnit, seats, perPerson)
            val leg = transport?.quote?.takeIf { it.fixed }?.payNow ?: 0.0
            val now = TourRequestRules.cents(payNow + leg)
            return Action.Pay(now, TourRequestRules.cents(total - now))
        }
        return Action.Request
    }

    // True whenever the footer is a request, including a quote that carries no pay-now amount.
    val goesToBlue: Boolean get() = footer == Action.Request

    /** The request summary as a WhatsApp message. */
    val whatsAppMessage: String get() = buildList<String> {
        // Lines are joined with newlines. The blank strings become empty lines that separate the
        // intro, the details and the closing question.
        add(strings.get(R.string.tours_short_wa_intro))
        add("*${detail.card.title}*")
        add("")
        // The operator line appears only on the NCC and operator-card shapes.
        if (ncc != null || operatorCard != null) add(strings.get(R.string.tours_short_wa_operator, operatorLabel))
        date?.let { add(strings.get(R.string.tours_short_wa_date, TourDateLabels.summary(it, strings.language))) }
        // The NCC shape counts passengers; the other shapes count seats.
        add(strings.get(if (ncc != null) R.string.tours_short_wa_passengers else R.string.tours_short_wa_seats, seats))
        // Time and place are joined with a middle dot, and blank parts are dropped, so a lone
        // place shows without a separator.
        val departure = listOfNotNull(departureTime, departurePlace).filter { it.isNotBlank() }.joinToString(" \u00b7 ")
        if (departure.isNotEmpty()) add(strings.get(R.string.tours_short_wa_departure, departure))
        // The return line prefers the operator's non-blank return label and otherwise repeats the
        // departure label.
        ncc?.let { choice ->
            add(strings.get(R.string.tours_short_wa_return,
                choice.op.returnLabel?.takeIf { it.isNotBlank() } ?: choice.departure.label))
        }
        vehicle?.let {
            add(strings.get(R.string.tours_short_wa_vehicle,
                strings.get(if (it.isSedan) R.string.tours_ncc_vehicle_sedan else R.string.tours_ncc_vehicle_minivan)))
        }
        val extraNames = extras.filter { it.key in extraIds }.map { it.name }
        if (extraNames.isNotEmpty()) add(strings.get(R.string.tours_short_wa_extras, extraNames.joinToString(", ")))
        // A total of zero, meaning no price known, is left out.
        if (total > 0.0) add(strings.get(R.string.tours_short_wa_total, Money.eur(total, strings.language)))
        add("")
        add(strings.get(R.string.tours_short_wa_ask))
    }.joinToString("\n")

    // These are the two phases in which `submit` is waiting on the network or the payment.
    val isBusy: Boolean get() = phase == Phase.Sending || phase == Phase.Paying

    // These are the three phases that end the flow, each carrying a reference.
    val isDone: Boolean get() = phase is Phase.Sent || phase is Phase.Booked || phase is Phase.PaymentPending

    // Days that are not FREE are ignored without any message. A successful pick also closes the
    // calendar and clears the error.
    fun pick(day: String) {
        if (state(day) != TourDayState.FREE) return
        date = day
        dateTouched = true
        calendarOpen = false
        error = null
        // The day's capacity moved with the pick; the size must still fit it.
        seats = TourRequestRules.clampSeats(seats, seatsMax)
    }

    // Any value, negative or oversized, is routed through the same clamp against the current cap.
    fun changeSeats(value: Int) {
        seats = TourRequestRules.clampSeats(value, seatsMax)
    }

    /** Carries the previous model's traveler and selection into this one. */
    fun carryFrom(old: TourRequestModel) {
        // Traveler fields and the pickup address copy over as typed, without validation.
        name = old.name; phone = old.phone; note = old.note
        pickupAddress = old.pickupAddress
        chosenTime = old.chosenTime
        // Seats before the pick and again after it: the cap can depend on the date.
        seats = TourRequestRules.clampSeats(old.seats, seatsMax)
        // If the old date is not FREE here, `pick` ignores it and the date set by `init` stays in
        // place.
        old.date?.let(::pick)
        seats = TourRequestRules.clampSeats(old.seats, seatsMax)
    }

    /**
     * Loads each month not loaded yet: the experience days, or the availability
     * cells of a tour without operator card and NCC offer. Failed months stay
     * unloaded; an untouched pick defaults to the first FREE day.
     */
    suspend fun loadDays(api: CatalogLoading, months: List<String>) {
        experience?.let { exp ->
            experienceLoadFailed = false
            for (month in months) {
                // A month counts as loaded when any day key starts with it. A month whose fetch
                // returned no days for this offer is therefore fetched again on the next call.
                if (experienceDays.keys.any { it.startsWith(month) }) continue
                try {
                    // Only this offer's days are kept from the response; a missing offer adds
                    // nothing.
                    experienceDays = experienceDays +
                        (api.experienceAvailability(detail.card.id, month).offers[exp.offer.id]?.days ?: emptyMap())
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    // The flag is set and the loop goes on with the remaining months.
                    experienceLoadFailed = true
                }
            }
            // The date moves when the user never picked one or when the current pick is no longer
            // FREE after the new data.
            if (!dateTouched || date?.let { state(it) != TourDayState.FREE } == true) {
                date = TourRequestRules.firstFreeDate(strip)
            }
            // The cap can depend on the selected day, so the seats are clamped again.
            seats = TourRequestRules.clampSeats(seats, seatsMax)
            return
        }
        // These shapes got their cells in `init` and fetch nothing here.
        if (operatorCard != null || ncc != null) return
        for (month in months) {
            if (cells.any { it.date.startsWith(month) }) continue
            try {
                val page = api.availability(ProductKind.TOUR, detail.card.id, month)
                // Any cells already held for the month are removed before the page is appended, so
                // a day is not listed twice.
                cells = cells.filterNot { it.date.startsWith(month) } + page.days
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // The month stays unloaded.
            }
        }
        // Unlike the experience branch, a day the user picked is kept even if it is now full.
        if (!dateTouched) date = TourRequestRules.firstFreeDate(strip)
    }

    /** Past months are out of reach; an experience also stops twelve months ahead. */
    fun moveCalendar(delta: Int) {
        // Example: on an experience, moving 13 months ahead from today's month passes the 12-month
        // ceiling, so the call does nothing. Other shapes have no ceiling.
        val next = CalendarDay.shiftMonth(calendarMonth, delta)
        val floor = CalendarDay.month(today)
        val ceiling = experience?.let { CalendarDay.shiftMonth(floor, 12) }
        if (next < floor || (ceiling != null && next > ceiling)) return
        calendarMonth = next
    }

    /** Fills blank name and invalid phone from the profile; typed values win. */
    fun prefill(profile: TravelerProfile) {
        // A typed name is never overwritten.
        profile.displayName?.let { full -> if (name.isBlank()) name = full }
        // The phone is replaced only when the current value fails `e164` and the profile's value
        // passes it, so a valid typed number always stays.
        profile.phone?.let { p ->
            if (TourRequestRules.e164(phone) == null && TourRequestRules.e164(p) != null) phone = p
        }
    }

    /** First problem only. */
    fun validationError(): String? = when {
        // The name is checked before the phone, so a form with both wrong shows only the name
        // message.
        TourRequestRules.splitName(name) == null -> strings.get(R.string.tours_short_err_name)
        TourRequestRules.e164(phone) == null -> strings.get(R.string.tours_short_err_phone)
        else -> null
    }

    /** The checkout item the server quotes. */
    fun checkoutItem(day: String): JsonObject = buildJsonObject {
        // These five fields are sent for every shape.
        put("type", "tour")
        put("productId", detail.card.id)
        put("slug", detail.card.slug)
        put("date", day)
        put("guests", seats)
        val chosenVehicle = vehicle
        val exp = experience
        // The three branches are exclusive: experience terms, then an NCC vehicle with its extras,
        // then the operator card's offer id. A product without an operator sends no offer id.
        if (exp != null) {
            put("experience", buildJsonObject {
                put("offerId", exp.offer.id)
                put("mode", exp.mode.wire)
                time?.let { put("time", it) }
            })
        } else if (chosenVehicle != null) {
            put("offerId", chosenVehicle.offerId)
            // Extras are sent by id and only on the vehicle branch. The list is sorted, matching
            // the order `draftKey` uses.
            if (chosenExtras.isNotEmpty()) put("extras", JsonArray(chosenExtras.map { JsonPrimitive(it) }))
        } else {
            operatorCard?.let { put("offerId", it.offerId) }
        }
        transport?.let { leg -> put("transport", buildJsonObject {
            put("fromSlug", leg.fromSlug)
            // A blank pickup address is sent as an explicit JSON null, not left out.
            put("pickupAddress", pickupAddress.trim().ifEmpty { null }?.let { JsonPrimitive(it) } ?: JsonNull)
            // When `listino` is set, the provider id is added, and the expected total is null
            // unless the leg's quote is fixed.
            if (leg.listino) {
                leg.quote?.providerId?.let { put("providerId", it) }
                put("expectedTotal", leg.quote?.takeIf { it.fixed }?.total?.let { JsonPrimitive(it) } ?: JsonNull)
            }
        }) }
    }

    /**
     * Everything the draft depends on, so any change to the choice gets a new
     * draft instead of a stale total.
     */
    fun draftKey(day: String): String {
        // Example: 3 seats, vehicle offer v1, no extras, no transport and no experience give
        // "day|3|v1||||0.0|". The pickup address is not part of the key, which is why `submit`
        // compares `draftAddress` separately.
        val extras = chosenExtras.joinToString(",")
        val ride = "${transport?.fromSlug.orEmpty()}|${transport?.quote?.providerId.orEmpty()}|${transport?.quote?.total ?: 0.0}"
        val runner = experience?.let { "${it.offer.id}|${it.mode.wire}|${time.orEmpty()}" }.orEmpty()
        val vehicleKey = vehicle?.offerId ?: operatorCard?.offerId ?: ""
        return "$day|$seats|$vehicleKey|$extras|$ride|$runner"
    }

    // The pair holds the key the quote was made for, next to the quote itself. `prepareDraft`
    // writes it; `submit` clears it on an address change, a conflict, a not-found answer, an
    // unavailable result or an expiry.
    private var draft by mutableStateOf<Pair<String, DraftQuote>?>(null)
    /** Set when the last draft attempt failed, so the footer can still send a request. */
    var draftFailed by mutableStateOf(false)
        // Reset by a successful draft and by `submit` just before it drafts again.
        private set

    // Initializers run in textual order, so `cells` and `date` already exist here. The cells are
    // set before `strip` is read because the operator-card strip is built from them.
    init {
        operatorCard?.let {
            cells = TourRequestRules.liveCells(it.seatsLeft)
            date = TourRequestRules.firstFreeDate(strip)
        }
        // The NCC shape sets no cells, so its strip is built from the empty list.
        if (ncc != null) date = TourRequestRules.firstFreeDate(strip)
        // The seats are clamped after the date is set because the cap can depend on the date.
        seats = TourRequestRules.clampSeats(2, seatsMax)
    }

    /**
     * Quotes a checkout draft for the current choice, unless one for the same
     * key is already held. A result that arrives after the choice changed is dropped.
     */
    suspend fun prepareDraft(api: CheckoutDrafting) {
        // Without a picked date, or once a send has started, no draft is made.
        val day = date ?: return
        if (phase != Phase.Editing) return
        // Only a FREE experience day is drafted.
        experience?.let {
            if (state(day) != TourDayState.FREE) return
        }
        val key = draftKey(day)
        // A held draft with the same key is reused, so repeated calls for an unchanged choice make
        // no request.
        if (draft?.first == key) return
        try {
            // The address this call sent, kept for the send's comparison.
            val sentAddress = pickupAddress.trim()
            val quote = api.createCheckoutDraft(checkoutItem(day))
            // The choice may change while the call is suspended. A quote for an old date or key is
            // dropped so it never shows under the new choice.
            if (date != day || draftKey(day) != key) return
            draft = key to quote
            // The address is recorded together with the quote that used it.
            draftAddress = sentAddress
            draftFailed = false
            // Only the two availability messages are cleared, because a fresh quote disproves
            // them. Validation and other errors stay.
            if (error == strings.get(R.string.tours_short_err_full)
                || error == strings.get(R.string.tours_short_err_expired)) error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors that are not `ApiError` are mapped to a server error so that `message` still
            // yields text.
            val api = e as? ApiError ?: ApiError.Server(-1)
            if (date != day || draftKey(day) != key) return
            // An unavailable answer closes the day and may move the pick. Any other failure sets
            // `draftFailed`, which lets `canSend` accept a request without a quote.
            if (reasonOf(api) == "unavailable") markFull(day) else draftFailed = true
            error = message(api)
        }
    }

    /** The pickup address [prepareDraft] last sent with a quote. */
    private var draftAddress: String? = null

    /**
     * Sends the request, then runs the payment when the server asks for one.
     * A request already sent for the same draft key is paid without sending it again.
     */
    @Throws(ApiError.Unauthorized::class)
    suspend fun submit(drafts: CheckoutDrafting, requests: CheckoutRequesting, payments: PaymentLauncher) {
        val day = date ?: return
        if (phase != Phase.Editing) return
        val problem = validationError()
        if (problem != null) {
            error = problem
            return
        }
        // `validationError` has already checked these, so both lines only produce the parsed name
        // parts and the number.
        val names = TourRequestRules.splitName(name) ?: return
        val tel = TourRequestRules.e164(phone) ?: return
        // The quote was made for another pickup address: drop it.
        if (transport != null && quote != null && draftAddress != pickupAddress.trim()) draft = null
        // Without a matching quote, one draft attempt runs now. If it still yields none, the send
        // stops, and the message set by `prepareDraft` stays.
        val current = if (quote != null) quote else {
            draftFailed = false
            prepareDraft(drafts)
            quote
        } ?: return
        // The date may have changed while the draft was suspended.
        if (date != day) return
        error = null
        val key = draftKey(day)
        // A request already sent for this exact key is reused by its ref, so a retried payment
        // does not send a second request.
        val kept = unpaid?.takeIf { it.first == key }
        val ref = kept?.second ?: run {
            // From here until a result, `isBusy` is true and `prepareDraft` does nothing.
            phase = Phase.Sending
            val requested = try {
                val response = requests.sendCheckoutRequest(
                    current.draftId,
                    names.first,
                    names.second,
                    tel,
                    note.trim().ifEmpty { null },
                    current.total ?: total,
                )
                // No payment asked: the request is the end.
                if (response.payNow == null) {
                    phase = Phase.Sent(response.ref, tel, response.respondBy, response.hostName)
                    return
                }
                // The ref is stored before the payment opens, so a failed or canceled payment can
                // be retried without sending again.
                unpaid = key to response.ref
                response.ref
            } catch (failure: CancellationException) {
                // Cancellation and Unauthorized both restore Editing and rethrow, so the caller
                // sees them.
                phase = Phase.Editing
                throw failure
            } catch (failure: ApiError.Unauthorized) {
                phase = Phase.Editing
                throw failure
            } catch (failure: Exception) {
                phase = Phase.Editing
                val api = failure as? ApiError ?: ApiError.Server(-1)
                // A conflict or not-found answer drops the draft, so the next attempt quotes
                // again.
                if (api is ApiError.Conflict || api == ApiError.NotFound) {
                    draft = null
                }
                // This compares the whole code, while `messageFor` compares only the part after
                // the last colon.
                if ((api as? ApiError.Conflict)?.code == "transport_price_changed") {
                    onTransportPriceChanged?.invoke()
                }
                if (reasonOf(api) == "unavailable") {
                    markFull(day)
                }
                error = message(api)
                return
            }
            requested
        }
        // The request is already sent and `unpaid` is kept, so after a cancellation here the next
        // `submit` goes straight to payment.
        if (!currentCoroutineContext().isActive) {
            phase = Phase.Editing
            return
        }
        // Once Paying is set, `cancelSend` no longer cancels the job.
        phase = Phase.Paying
        val result = try {
            payments.run(ref)
        } catch (e: CancellationException) {
            phase = Phase.Editing
            throw e
        }
        // Failed and Canceled keep `unpaid`, so a retry pays the same ref. Unavailable and Expired
        // clear both `unpaid` and the draft, so the next send starts over.
        when (result) {
            is DepositFlowResult.Booked -> {
                unpaid = null
                phase = Phase.Booked(result.ref)
            }
            is DepositFlowResult.Pending -> {
                unpaid = null
                phase = Phase.PaymentPending(result.ref)
            }
            is DepositFlowResult.Failed -> {
                // The request stands; the booker can retry the payment.
                phase = Phase.Editing
                error = result.message
            }
            DepositFlowResult.Unavailable -> {
                phase = Phase.Editing
                unpaid = null
                draft = null
                markFull(day)
                error = strings.get(R.string.tours_short_err_full)
            }
            DepositFlowResult.Expired -> {
                phase = Phase.Editing
                unpaid = null
                draft = null
                error = strings.get(R.string.tours_short_err_expired)
            }
            DepositFlowResult.Canceled -> phase = Phase.Editing
        }
    }

    /** The running send, so the screen can cancel it. */
    private var sendJob: Job? = null

    // The launched job is kept so that `cancelSend` can reach it.
    fun startSend(scope: CoroutineScope, block: suspend () -> Unit) {
        sendJob = scope.launch { block() }
    }

    /** Cancels the running send unless the payment is already open. */
    fun cancelSend() {
        // During Paying the job is left running, so an open payment is not interrupted.
        if (phase != Phase.Paying) sendJob?.cancel()
    }

    /**
     * Marks [day] full after an `unavailable` answer: on an experience only the
     * chosen slot (or every slot when none is chosen); otherwise the whole day.
     * Moves the pick to the first free day when needed.
     */
    fun markFull(day: String) {
        // Example: with a resolved time of 10:00 and slots at 10:00 and 15:00, only the 10:00 slot
        // is closed. With no resolved time, every slot of the day is closed.
        experience?.let { exp ->
            val timeKey = time
            experienceDays[day]?.let { d ->
                val slots = d.slots.map { s ->
                    if (timeKey == null || s.time == timeKey) s.copy(sharedLeft = 0, privateFree = false) else s
                }
                experienceDays = experienceDays +
                    (day to d.copy(slots = slots))
            }
            // The chosen time is cleared because its slot may just have closed.
            chosenTime = null
            if (state(day) != TourDayState.FREE) date = TourRequestRules.firstFreeDate(strip)
            return
        }
        // The day's cell is replaced by a new one built with false and 0, so `state` reads the new
        // values from then on.
        cells = cells.filterNot { it.date == day } + AvailabilityMonth.Day(day, false, 0, null)
        // Unlike the experience branch, the date is always reset to the first free day.
        date = TourRequestRules.firstFreeDate(strip)
        seats = TourRequestRules.clampSeats(seats, seatsMax)
    }

    // `hasOperator` is true on both the operator-card and NCC shapes, which picks the
    // offer-specific not-found message.
    private fun message(error: ApiError): String = messageFor(error, hasOperator = operatorCard != null || ncc != null, seatsMax, strings)

    // Editing is the only phase in which `pick`-driven drafting and sending proceed. `isBusy` and
    // `isDone` partition the others.
    sealed interface Phase {
        data object Editing : Phase
        data object Sending : Phase

        /** The payment is running. */
        data object Paying : Phase

        /** The request went and no payment was asked. */
        data class Sent(
            val ref: String,
            val phone: String,
            val respondBy: Instant? = null,
            val hostName: String? = null,
        ) : Phase

        /** The payment succeeded. */
        data class Booked(val ref: String) : Phase

        /** The payment is still pending. */
        data class PaymentPending(val ref: String) : Phase
    }

    sealed interface Action {
        data object Request : Action

        /**
         * `now` is due at payment; `later` is the rest of the total.
         */
        data class Pay(val now: Double, val later: Double) : Action
    }

    companion object {
        /** Pay when the quote has a pay-now amount; the rest is paid later. */
        fun actionOf(quote: DraftQuote): Action {
            // Without a pay-now amount the quote is a request.
            val now = quote.payNow ?: return Action.Request
            // Example: pay-now 50, no pay-later and a total of 200 give a later of 150. A missing
            // total falls back to the pay-now amount, giving 0, and a negative difference is
            // raised to 0.
            val later = quote.payLater ?: TourRequestRules.cents(maxOf(0.0, (quote.total ?: now) - now))
            return Action.Pay(now, later)
        }

        /** The reason behind a 409 — everything after the LAST colon. */
        fun reasonOf(error: ApiError): String? {
            // Only conflicts carry a reason.
            val code = (error as? ApiError.Conflict)?.code ?: return null
            val at = code.lastIndexOf(':')
            // Example: "booking:unavailable" yields "unavailable". A code without a colon yields
            // null here, while `messageFor` still matches the whole code.
            return if (at < 0) null else code.substring(at + 1)
        }

        /**
         * Conflict codes are matched on the part after the last colon, or on the whole code when
         * it has no colon. Bad-request codes must match exactly. The max-guests message shows the
         * cap that was passed in.
         */
        fun messageFor(error: ApiError, hasOperator: Boolean, seatsMax: Int, strings: Strings): String = when (error) {
            is ApiError.Conflict -> when (error.code.substringAfterLast(':')) {
                "transport_price_changed" -> strings.get(R.string.visit_transport_price_changed)
                "past_date", "too_close" -> strings.get(R.string.tours_short_err_today)
                "unavailable" -> strings.get(R.string.tours_short_err_full)
                "already_paid" -> strings.get(R.string.tours_short_paid_already)
                "max_guests" -> strings.get(R.string.tours_short_err_seats, seatsMax)
                "duplicate" -> strings.get(R.string.tours_exp_err_duplicate)
                "not_found" -> if (hasOperator) strings.get(R.string.tours_short_err_offer) else strings.get(R.string.auth_error_generic)
                "transport_operator_gone" -> strings.get(R.string.visit_transport_operator_gone)
                else -> strings.get(R.string.auth_error_generic)
            }
            is ApiError.BadRequest -> when (error.code) {
                "invalid_traveler" -> strings.get(R.string.tours_short_err_phone)
                else -> strings.get(R.string.auth_error_generic)
            }
            // Offline has its own message; every other error gets the generic one.
            ApiError.Offline -> strings.get(R.string.system_offline_check)
            else -> strings.get(R.string.auth_error_generic)
        }
    }
}
