/*
 * Turns a trip detail payload, its summary and any suggestions into the strings, cards and rows of
 * the trip detail screen, along with the yes/no gates for chat, deposit payment, vouchers and
 * change or cancel requests. Every function is stateless. Each reads only the values it is given
 * plus a Strings lookup for localized text, and returns null when there is nothing to show, so
 * callers skip that block. The service card is assembled from boatLine and crew, and rows is
 * assembled from place, people, payment and policy. The CLOSED set and the clean helper are shared
 * across several rules, so editing either moves chat, dispatch, crew and request behaviour
 * together.
 */
package it.selvitro.customer.features.tripdetail

import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.TripDetail
import it.selvitro.customer.api.TripSuggestions
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.RatingCopy
import it.selvitro.customer.features.auth.AvatarInitials
import it.selvitro.customer.features.trips.TripCardText
import it.selvitro.customer.features.trips.TripDates
import it.selvitro.customer.features.trips.TripPay
import it.selvitro.customer.format.DateLabels
import it.selvitro.customer.format.Money

import java.time.Instant

import kotlin.math.roundToInt

/**
 * Copy and rules for the trip detail screen.
 */
object TripDetailText {
    /** The kind of change / cancel request, with its wire value. */
    enum class RequestType(val wire: String) { CHANGE("change"), CANCEL("cancel") }

    /** Longest request message accepted. */
    const val REQUEST_MAX = 1_500

    // ── Header ────────────────────────────────────────────────────────────────

    fun barTitle(summary: TripSummary, s: Strings): String? = TripCardText.verticalLabel(summary, s)
    fun heading(summary: TripSummary, s: Strings): String? = TripCardText.title(summary, s)
    fun dateLine(summary: TripSummary, language: String): String? = TripDates.line(summary, language, showsTime = true)
    fun refLine(summary: TripSummary, s: Strings): String? = s.get(R.string.trip_detail_ref, summary.ref)

    // ── Who serves the trip ───────────────────────────────────────────────────

    /** The operator's display name, trimmed; `null` when absent or blank. */
    fun operatorName(detail: TripDetail): String? = detail.operator?.name?.trim()?.ifEmpty { null }

    /** Whether “Message the operator” is offered: a named operator, open chat, trip not closed. */
    fun canChat(detail: TripDetail): Boolean =
        operatorName(detail) != null && detail.operator?.chat != false && !isClosed(detail.summary)

    /**
     * What the hero shows: a named driver first, else the named operator's company card,
     * else the "assigning" placeholder.
     */
    fun service(detail: TripDetail): ServiceCard {
        // The operator is kept only when its trimmed name is non-blank, so a nameless operator
        // counts as absent in every branch below.
        val operator = detail.operator?.takeIf { operatorName(detail) != null }
        val canChat = canChat(detail)
        val transfer = detail.transfer
        // A driver with a blank display name is ignored, so the card falls back to the operator or
        // to the placeholder.
        val driver = transfer?.driver?.takeIf { it.displayName.isNotBlank() }
        // A named driver wins even when no operator is named. In that case the operator, possibly
        // null, is still carried on the driver card.
        if (driver != null) {
            return ServiceCard.Driver(driver, vehicleLine(transfer?.vehicle), operator, canChat)
        }
        // With no usable driver and no named operator, the only remaining state is the assigning
        // placeholder.
        if (operator == null) {
            return ServiceCard.Assigning
        }
        // Sent initials are trimmed and uppercased, so " ab " becomes "AB". When they are absent
        // or blank, they are derived from the operator's name instead.
        val initials = operator.initials?.trim()?.ifEmpty { null }?.uppercase()
            ?: AvatarInitials.of(operator.name, null)
        // An upcoming, still open transfer gets the dispatch countdown.
        val dispatchSoon = detail.summary.vertical == TripSummary.Vertical.TRANSFER
            && !detail.summary.isPast
            && !isClosed(detail.summary)
        // The company card also carries the boat and crew blocks, each of which is null for trips
        // without a boat or a named skipper or guide.
        return ServiceCard.Company(operator, initials, dispatchSoon, canChat, boatLine(detail), crew(detail))
    }

    // ── The boat ──────────────────────────────────────────────────────────────

    /**
     * The vessel block, or `null` when the payload names none. `shared` holds only when the
     * payload marks the vessel as shared.
     */
    fun boatLine(detail: TripDetail): BoatLine? = detail.boat?.let { boat ->
        val name = boat.boatName?.trim()?.ifEmpty { null } ?: return null
        // The photo URL is passed through as sent, and a null shared flag counts as not shared.
        BoatLine(
            name = name,
            photoUrl = boat.boatPhotoUrl,
            shared = boat.shared == true,
        )
    }

    /**
     * The skipper block for a boat trip, or the guide for a tour, or `null` when neither has
     * a usable name.
     */
    fun crew(detail: TripDetail): CrewLine? = when {
        // A boat trip never falls through to the tour guide.
        detail.boat != null -> {
            // The structured skipper's name is preferred, with the flat skipperName field as the
            // fallback. Both are trimmed and rejected when blank by clean.
            val name = clean(detail.boat.skipper?.name) ?: clean(detail.boat.skipperName)
            // Photo and phone come only from the structured skipper, so a name taken from
            // skipperName yields a card with no photo and no phone.
            if (name == null) null else CrewLine(CrewRole.SKIPPER, name, detail.boat.skipper?.photoUrl, clean(detail.boat.skipper?.phone))
        }
        detail.tour?.guide != null -> {
            // A guide object whose name is blank yields null rather than a nameless guide card.
            val name = clean(detail.tour.guide.name)
            if (name == null) null else CrewLine(CrewRole.GUIDE, name, detail.tour.guide.photoUrl, clean(detail.tour.guide.phone))
        }
        else -> null
    }

    /** The trimmed value, or `null` when absent or blank. */
    private fun clean(value: String?): String? = value?.trim()?.ifEmpty { null }

    /**
     * The place to head to, or `null` when the source names none. A boat departure shows by
     * name even without coordinates; a tour needs a meeting point with an address.
     */
    fun meetingPlace(detail: TripDetail): MeetingPlace? {
        val boat = detail.boat
        if (boat != null) {
            // A departure pin counts only when it has both coordinates. A pin missing either is
            // dropped entirely, including its name.
            val pin = boat.departurePlace?.takeIf { it.lat != null && it.lng != null }
            // The name comes from the pin first, then from departurePort. With neither, a boat
            // trip has no meeting place, and the tour branch below is never tried.
            val name = clean(pin?.name) ?: clean(boat.departurePort) ?: return null
            return MeetingPlace(
                kind = MeetingPlace.Kind.BOARDING,
                label = name,
                lat = pin?.lat,
                lng = pin?.lng,
                arriveBy = clock(boat.arriveBy),
            )
        }
        val tour = detail.tour ?: return null
        val point = tour.meetingPoint ?: return null
        // Coordinates are kept only when both are present.
        val address = clean(point.address) ?: return null
        // This flag is true only when both lat and lng exist. Otherwise both are nulled, so a half
        // coordinate never reaches the result.
        val dropped = point.lat != null && point.lng != null
        return MeetingPlace(
            kind = MeetingPlace.Kind.MEETING,
            label = address,
            lat = point.lat.takeIf { dropped },
            lng = point.lng.takeIf { dropped },
            arriveBy = clock(tour.arriveBy),
        )
    }

    /** The `arrive by` line, or `null` when the source names no time. */
    fun arriveBy(place: MeetingPlace, s: Strings): String? =
        place.arriveBy?.let { s.get(R.string.trip_detail_arrive_by, it) }

    /** The `HH:MM` part of a wall-clock departure, or `null` when absent / unparseable. */
    private val CLOCK = Regex("""\d{2}:\d{2}(:\d{2})?""")

    /**
     * After trimming, only two-digit hours and minutes with optional seconds are accepted.
     * "09:30:00" gives "09:30", while "9:30" or "09:30Z" gives null.
     */
    private fun clock(raw: String?): String? {
        val value = raw?.trim() ?: return null
        if (!CLOCK.matches(value)) return null
        return value.take(5)
    }

    /**
     * `Fiat Panda · AB 123 CD`, or whichever half is named, or `null` for neither.
     */
    fun vehicleLine(vehicle: TripDetail.Transfer.Vehicle?): String? {
        // Each half is trimmed and dropped when empty, so a name of "Fiat Panda" with a plate of "
        // " gives just "Fiat Panda".
        val parts = listOfNotNull(vehicle?.name, vehicle?.plate).map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null
        return parts.joinToString(" · ")
    }

    /** Rating "4.9" plus an optional review count. `null` when the product has no rating. */
    fun ratingLine(rating: Double?, count: Int?, s: Strings): String? {
        // Without a rating there is no line at all. A null or zero count shows the rating value
        // alone.
        if (rating == null) return null
        val value = RatingCopy.value(rating)
        return if (count != null && count > 0) {
            "$value · ${s.count(count, R.string.product_review_count_one, R.string.product_review_count)}"
        } else value
    }

    // ── Rows ──────────────────────────────────────────────────────────────────

    fun rows(detail: TripDetail, s: Strings): List<DetailRow> = buildList {
        // Rows come out in a fixed order: pickup, drop-off, flight, people, payment, policy. Each
        // row is skipped when its source yields null.
        val summary = detail.summary
        // pickup / drop-off, when the trip has a transfer
        detail.transfer?.let { t ->
            place(t.from)?.let { add(DetailRow(DetailIcon.PIN, s.get(R.string.trip_detail_pickup, it))) }
            place(t.to)?.let { add(DetailRow(DetailIcon.PIN, s.get(R.string.trip_detail_dropoff, it))) }
        }
        (detail.transfer?.flight?.number ?: summary.flightNumber)?.trim()?.takeIf { it.isNotEmpty() }?.let {
            // The transfer's own flight number wins over the summary's, and a blank result adds no
            // row.
            add(DetailRow(DetailIcon.FLIGHT, s.get(R.string.trip_detail_flight, it)))
        }
        people(detail, s)?.let { add(DetailRow(DetailIcon.PEOPLE, it)) }
        // payment builds a full DetailRow itself because it may carry a second line and a badge.
        payment(detail, s)?.let { add(it) }
        policy(detail.policy, s)?.let { add(DetailRow(DetailIcon.SHIELD, it)) }
    }

    /**
     * Combines name and address, so "Hotel Sole" with "Via Roma 3" gives "Hotel Sole, Via Roma 3".
     * When the address already contains the name (ignoring case), only the address shows, so
     * "Airport" with "Airport Road 1" gives "Airport Road 1".
     */
    private fun place(p: TripDetail.Transfer.Place?): String? {
        val name = p?.name?.trim()?.ifEmpty { null }
        val address = p?.address?.trim()?.ifEmpty { null }
        return when {
            name != null && address != null && !address.contains(name, ignoreCase = true) -> "$name, $address"
            else -> address ?: name
        }
    }

    /** “2 guests · 1 bag” — guests (passengers for a transfer); luggage rides along when present. */
    fun people(detail: TripDetail, s: Strings): String? {
        val p = detail.people
        // The detail's people block takes precedence over the summary's guest count, and a count
        // of zero or less adds nothing.
        val guests = p?.guests ?: detail.summary.guests
        val isTransfer = detail.summary.vertical == TripSummary.Vertical.TRANSFER
        val guestPart = guests?.takeIf { it > 0 }?.let {
            // Transfers use passenger wording, while every other vertical uses guest wording.
            if (isTransfer) s.count(it, R.string.trip_detail_passengers_one, R.string.trip_detail_passengers)
            else s.count(it, R.string.trip_detail_guests_one, R.string.trip_detail_guests)
        }
        // Luggage arrives as text, and a literal "0" is treated as no luggage.
        val luggage = p?.luggage?.trim()?.ifEmpty { null }?.takeIf { it != "0" }
        val luggagePart = luggage?.let {
            // Numeric luggage is pluralized, so "2" picks the plural bags string. Any other text,
            // such as "1 large", is shown verbatim.
            it.toIntOrNull()?.let { n -> s.count(n, R.string.trip_detail_bags_one, R.string.trip_detail_bags) } ?: it
        }
        // With 2 guests and luggage "1", both parts are joined with " · ". With neither part the
        // result is null.
        return listOfNotNull(guestPart, luggagePart).ifEmpty { null }?.joinToString(" · ")
    }

    /**
     * The payment row: a due deposit with its deadline; the total once paid in full; deposit
     * plus remaining balance once a deposit is paid; otherwise the total. Null when there is
     * nothing to say.
     */
    fun payment(detail: TripDetail, s: Strings): DetailRow? {
        val payment = detail.payment ?: return null
        val language = s.language
        // A due deposit is checked first, so it outranks every paid state below.
        val due = depositDue(detail)
        if (due != null) {
            // An expiry that is missing or cannot be parsed as an instant yields no deadline line,
            // but the row still shows.
            val by = payment.depositDue?.expiresAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
                ?.let { s.get(R.string.trip_detail_deposit_due_by, DateLabels.weekdayDayMonthTime(it, language)) }
            return DetailRow(DetailIcon.CARD, s.get(R.string.trip_detail_deposit_due, Money.eurExact(due, language)), by)
        }
        // Only a positive paid amount counts as a deposit.
        val deposit = payment.paid?.takeIf { it > 0 }
        // Paid in full shows the total, or the deposit when the total is missing. This null check
        // guarantees that one of them exists for the !! below.
        if (payment.paidInFull && (payment.total ?: deposit) != null) {
            return DetailRow(
                DetailIcon.CARD,
                s.get(R.string.trip_detail_paid_full, Money.eurExact(payment.total ?: deposit!!, language)),
                badge = s.get(R.string.trip_detail_badge_paid),
            )
        }
        // For example, paid 110 and balance 220 on a transfer gives the deposit line plus a
        // balance-to-driver line. A zero or missing balance leaves the second line out.
        if (deposit != null) {
            val remaining = payment.balance?.takeIf { it > 0 }?.let {
                s.get(
                    if (detail.summary.vertical == TripSummary.Vertical.TRANSFER) R.string.trip_detail_balance_driver
                    else R.string.trip_detail_balance_onsite,
                    Money.eurExact(it, language),
                )
            }
            return DetailRow(
                DetailIcon.CARD,
                s.get(R.string.trip_detail_deposit_paid, Money.eurExact(deposit, language)),
                remaining,
                badge = s.get(R.string.trip_detail_badge_deposit),
            )
        }
        // When nothing is due or paid, the total shows only if it is positive; otherwise there is
        // no payment row.
        val total = payment.total?.takeIf { it > 0 }
        return total?.let { DetailRow(DetailIcon.CARD, s.get(R.string.trip_detail_total, Money.eurExact(it, language))) }
    }

    /**
     * The cancellation-policy line, or `null` when none was sent or its kind gives nothing
     * to show.
     */
    fun policy(policy: TripDetail.Policy?, s: Strings): String? {
        if (policy == null) return null
        // until is parsed as an ISO instant, and a value that fails to parse counts as absent.
        val until = policy.until?.let { runCatching { Instant.parse(it) }.getOrNull() }
            ?.let { DateLabels.weekdayDayMonthTime(it, s.language) }
        // free_until still shows an open-ended wording when it has no date. deposit_forfeit needs
        // the date and is null without it.
        return when (policy.kind) {
            "free_until" -> if (until != null) s.get(R.string.trip_detail_policy_free, until)
            else s.get(R.string.trip_detail_policy_free_open)
            "deposit_forfeit" -> until?.let { s.get(R.string.trip_detail_policy_deposit, it) }
            "partial_now" -> policy.refundPercent?.let {
                // The refund percent is rounded to a whole number, so 33.4 becomes "33%".
                s.get(R.string.trip_detail_policy_partial, "${it.roundToInt()}%")
            }
            "non_refundable" -> s.get(R.string.trip_detail_policy_none)
            // The operator's own words, verbatim.
            "custom" -> policy.text?.trim()?.ifEmpty { null }
            else -> null
        }
    }

    // ── Pay the deposit ───────────────────────────────────────────────────────

    /** The deposit due, when the trip is awaiting one. */
    fun depositDue(detail: TripDetail): Double? =
        detail.payment?.depositDue?.amount?.takeIf { it > 0 && detail.summary.status == TripSummary.Status.AWAITING_DEPOSIT }

    /** Whether the pay screen is offered for the trip. */
    fun canPayDeposit(detail: TripDetail): Boolean = TripPay.shows(detail.summary)

    /** “Pay the deposit — €110.00”, or the plain line when no amount is due. */
    fun payDepositTitle(detail: TripDetail, s: Strings): String =
        depositDue(detail)?.let { s.get(R.string.trip_detail_pay_deposit, Money.eurExact(it, s.language)) }
            ?: s.get(R.string.trip_detail_pay_deposit_plain)

    // ── Vouchers ──────────────────────────────────────────────────────────────

    /** A downloadable e‑ticket exists only once the backend has one ready. */
    fun voucherReady(detail: TripDetail): Boolean = detail.voucher?.state == "ready"

    /** Booked but paperwork still being prepared. */
    fun voucherPreparing(detail: TripDetail): Boolean = detail.voucher?.state == "preparing"

    // ── Change / cancel ───────────────────────────────────────────────────────

    /** Requests stay open until the trip is past, closed, completed or a no-show. */
    fun canRequest(summary: TripSummary): Boolean =
        !summary.isPast && !isClosed(summary) && summary.status != TripSummary.Status.COMPLETED
            && summary.status != TripSummary.Status.NO_SHOW

    /**
     * Cancelled, refunded, expired and declined count as closed. Completed and no-show do not,
     * which is why canRequest checks those two separately.
     */
    fun isClosed(summary: TripSummary): Boolean = summary.status in CLOSED

    /** A trimmed message, or null when it is empty or over the limit. */
    fun requestMessage(raw: String): String? {
        // Trimming happens before the length check, so surrounding whitespace does not count
        // toward REQUEST_MAX.
        val message = raw.trim()
        return message.takeIf { it.isNotEmpty() && it.length <= REQUEST_MAX }
    }

    /** Where the request went — the operator when named, otherwise the generic line. */
    fun requestNote(operator: String?, s: Strings): String =
        operator?.let { s.get(R.string.trip_request_note, it) } ?: s.get(R.string.trip_request_note_selvitro)

    /** The confirmation line, naming the operator when known. */
    fun requestSent(operator: String?, s: Strings): String =
        operator?.let { s.get(R.string.trip_request_sent, it) } ?: s.get(R.string.trip_request_sent_selvitro)

    // ── Chat with the operator ────────────────────────────────────────────────

    /**
     * The open-thread error wording for a conflict's reason code. An unknown code falls back
     * to the generic line.
     */
    fun chatOpenError(error: ApiError): Int =
        when ((error as? ApiError.Conflict)?.code?.substringBefore(':')) {
            "not_available" -> R.string.chat_not_available
            "no_operator" -> R.string.chat_no_operator
            else -> R.string.chat_error
        }

    // ── Suggestions ───────────────────────────────────────────────────────────

    /**
     * The subtitle naming the trip's place, or `null` when it names none.
     */
    fun suggestionsSubtitle(suggestions: TripSuggestions, s: Strings): String? {
        // A missing or blank place name suppresses the subtitle, whatever the window says.
        val place = suggestions.place?.name?.trim()?.ifEmpty { null } ?: return null
        // Any window other than before or after, including no window, uses the in-place wording.
        return when (suggestions.window?.`when`) {
            "before" -> s.get(R.string.trip_suggestions_before, place)
            "after" -> s.get(R.string.trip_suggestions_after, place)
            else -> s.get(R.string.trip_suggestions_in, place)
        }
    }

    /**
     * The placement filter: a card shows only when it is a known kind with what its pitch
     * needs — a destination (`to_slug`) for a transfer, a slug for boat/tour.
     */
    fun suggestionItems(suggestions: TripSuggestions?): List<TripSuggestions.Item> =
        (suggestions?.items ?: emptyList()).filter { item ->
            when (item.kind) {
                "transfer" -> !item.transfer?.toSlug.isNullOrBlank()
                "boat", "tour" -> item.slug.isNotBlank()
                else -> false
            }
        }

    /**
     * True for a transfer to a departure point: marked so by its purpose, or a leg whose
     * origin slug is present but blank.
     */
    fun toDeparture(item: TripSuggestions.Item): Boolean =
        item.kind == "transfer" &&
            ((item.purpose == "to_departure") ||
                (item.transfer?.fromSlug?.isBlank() == true))

    /**
     * The card title: a to-departure pitch names its destination (the title, else
     * `transfer.toName`); every other item shows the backend title.
     */
    fun suggestionTitle(item: TripSuggestions.Item, s: Strings): String? {
        // Only to-departure transfers are rewritten. Every other item returns the backend title as
        // is, which may be null.
        if (!toDeparture(item)) return item.title
        // The trimmed title is preferred, then transfer.toName. With neither, the raw title is
        // returned unchanged.
        val hub = clean(item.title) ?: clean(item.transfer?.toName) ?: return item.title
        return s.get(R.string.trip_suggestion_to_departure, hub)
    }

    /** “From €40 / per person” — the unit tells what the price buys. */
    fun priceLine(item: TripSuggestions.Item, s: Strings): String? {
        // A missing, zero or negative price hides the line, as does a value that Money.eur cannot
        // format.
        val price = item.priceFrom?.takeIf { it > 0 } ?: return null
        val value = Money.eur(price, s.language) ?: return null
        // A transfer is always priced by vehicle.
        val unit = if (item.kind == "transfer") "vehicle" else item.priceUnit
        // Plain and per_-prefixed unit values map to the same wording, and an unknown unit falls
        // back to the plain from line. A transfer tagged person still gets the vehicle wording
        // because of the override above.
        val id = when (unit) {
            "person", "per_person" -> R.string.trip_price_person
            "vehicle" -> R.string.trip_price_vehicle
            "boat", "per_boat" -> R.string.trip_price_boat
            "group", "per_group" -> R.string.trip_price_group
            else -> R.string.trip_price_from
        }
        return s.get(id, value)
    }

    /**
     * Read through isClosed, this set gates canChat, the dispatch countdown in service and
     * canRequest.
     */
    private val CLOSED = setOf(
        TripSummary.Status.CANCELLED,
        TripSummary.Status.REFUNDED,
        TripSummary.Status.EXPIRED,
        TripSummary.Status.DECLINED,
    )
}
