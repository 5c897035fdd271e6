/*
 * Holds the Compose-observable booking state for one boat product: the product detail, the chosen
 * sellable option, the half-day slot, and an availability model that owns the selected date and
 * guest count. Read-only getters derive the departure, the time window, the price and whether the
 * user may continue from that state on every read. refresh swaps in newer detail for the same
 * product while keeping the user's choices, and select changes the option. The companion builds
 * instances only for valid boat products and formats window and route labels.
 */
package it.selvitro.customer.features.product

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.R
import it.selvitro.customer.api.BoatInfo
import it.selvitro.customer.api.BoatOption
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.CalendarDay
import it.selvitro.customer.format.DateLabels
import it.selvitro.customer.format.Money

/** Stato e validazione della prenotazione di una barca; niente UI qui. */
class BoatBookingModel(
    initialDetail: ProductDetail,
    initialOptionId: String?,
    private val today: () -> String = { CalendarDay.todayKey() },
) {
    enum class HalfDay(val wire: String) { AM("am"), PM("pm") }

    init {
        // Construction fails unless the product is a boat with boat info; forProduct runs the same
        // checks first and returns null instead of throwing.
        require(initialDetail.card.kind == ProductKind.BOAT && initialDetail.boat != null) { "non è una barca" }
    }

    var detail: ProductDetail by mutableStateOf(initialDetail)
        private set
    // The initial option comes from resolving initialOptionId against the boat info; if nothing
    // resolves, construction throws.
    var option: BoatOption by mutableStateOf(
        initialDetail.boat?.let { BoatPresentation.resolve(it, initialOptionId) }
            ?: throw IllegalArgumentException("nessuna opzione vendibile"),
    )
        private set
    var halfDay by mutableStateOf(HalfDay.AM)
    // The calendar starts on the month of today(), and construction throws if no availability
    // model can be built for the product.
    val availability = requireNotNull(AvailabilityModel.forProduct(initialDetail, CalendarDay.month(today())))

    sealed interface Departure {
        data class Window(val window: BoatInfo.Window) : Departure
        data class HalfDay(val am: BoatInfo.Window, val pm: BoatInfo.Window) : Departure
        data class Route(val duration: String?, val port: String?) : Departure
    }

    // This is re-checked on each read because refresh can replace detail.
    val boat: BoatInfo get() = requireNotNull(detail.boat.takeIf { detail.card.kind == ProductKind.BOAT }) { "non è una barca" }
    // A zero or negative maximum is treated as no maximum.
    val maxGuests: Int? get() = detail.maxGuests?.takeIf { it > 0 }
    val guestLimit: Int get() = availability.guestLimit()
    var guests: Int
        get() = availability.guests
        set(value) {
            // Writes are clamped into 1..guestLimit, so with a limit of 8, setting 12 stores 8 and
            // setting 0 stores 1.
            availability.guests = value.coerceIn(1, guestLimit)
        }
    // Shown only when the product has a positive maximum and the guest count has reached the
    // limit.
    val showsWhatsApp: Boolean get() = maxGuests != null && guests >= guestLimit
    // This flag decides whether halfDay matters at all; otherwise chosenHalfDay is null.
    val isHalfDay: Boolean get() = option.kind == BoatOption.Kind.FORMAT && option.format == BoatOption.Format.HALF_DAY
    val chosenHalfDay: HalfDay? get() = if (isHalfDay) halfDay else null
    val departure: Departure? get() = when (option.kind) {
        BoatOption.Kind.FORMAT -> when (option.format) {
            BoatOption.Format.HALF_DAY -> Departure.HalfDay(boat.windows.halfDayAm, boat.windows.halfDayPm)
            BoatOption.Format.FULL_DAY -> Departure.Window(boat.windows.fullDay)
            BoatOption.Format.SUNSET -> Departure.Window(boat.windows.sunset)
            null -> null
        }
        // For catalog or route options, a cleaned duration yields Route(duration, port); with no
        // duration, a port alone yields Route(null, port); with neither, the result is null.
        BoatOption.Kind.CATALOG, BoatOption.Kind.ROUTE -> BoatPresentation.clean(option.durationLabel)
            ?.let { Departure.Route(it, BoatPresentation.departurePort(option, detail, boat)) }
            ?: BoatPresentation.departurePort(option, detail, boat)?.let { Departure.Route(null, it) }
        BoatOption.Kind.UNKNOWN -> null
    }
    // For a half-day departure, the AM or PM window is picked from the current halfDay value.
    val window: BoatInfo.Window? get() = when (val d = departure) {
        is Departure.Window -> d.window
        is Departure.HalfDay -> if (halfDay == HalfDay.AM) d.am else d.pm
        is Departure.Route -> null
        null -> null
    }
    val canContinue: Boolean get() {
        val day = availability.selectedDate ?: return false
        // Continuing requires a selected day that is not before today, that availability marks as
        // available, and a guest count in 1..guestLimit.
        return day >= today() && availability.day(day)?.available == true && guests in 1..guestLimit
    }
    val total: Double get() = option.price
    val confirmWithinHours: Int get() = boat.confirmWithinHours

    fun ctaTitle(s: Strings): String =
        s.get(R.string.boats_sheet_cta, Money.eurExact(total, s.language).replace(' ', '\u00A0'))
    fun confirmPill(s: Strings): String =
        s.count(confirmWithinHours, R.string.boats_sheet_confirm_pill_one, R.string.boats_sheet_confirm_pill)
    fun whatsAppText(s: Strings): String {
        // The product maximum is used when present, otherwise the availability limit.
        val count = maxGuests ?: guestLimit
        val date = availability.selectedDate?.let(CalendarDay::parse)
        return if (date == null) s.get(R.string.boats_sheet_whatsapp_prefill_no_date, detail.card.title, count)
        else s.get(R.string.boats_sheet_whatsapp_prefill, detail.card.title, DateLabels.weekdayDayMonth(date, s.language), count)
    }

    /** Aggiorna dettaglio e opzione mantenendo data, fascia e partecipanti scelti. */
    fun refresh(next: ProductDetail) {
        // Any mismatch here returns early and leaves every field unchanged.
        if (next.card.id != detail.card.id) return
        val nextBoat = next.boat ?: return
        if (next.card.kind != ProductKind.BOAT) return
        // The current option id must still resolve in the new data, or the refresh is dropped.
        val nextOption = BoatPresentation.resolve(nextBoat, option.id) ?: return
        detail = next
        option = nextOption
        // The new maximum is passed to availability before clamping, so the current guest count
        // fits the updated limit.
        availability.maxGuests = next.maxGuests?.takeIf { it > 0 }
        availability.clampGuests()
    }

    // An id that does not resolve leaves the current option in place.
    fun select(optionId: String?) { BoatPresentation.resolve(boat, optionId)?.let { option = it } }

    companion object {
        /** Solo prodotti di tipo barca con un'opzione vendibile. */
        fun forProduct(
            detail: ProductDetail,
            optionId: String?,
            today: () -> String = { CalendarDay.todayKey() },
        ): BoatBookingModel? {
            val boat = detail.boat ?: return null
            // These mirror the constructor's checks, so an invalid product yields null instead of
            // an exception.
            if (detail.card.kind != ProductKind.BOAT || BoatPresentation.resolve(boat, optionId) == null) return null
            return BoatBookingModel(detail, optionId, today)
        }

        fun window(w: BoatInfo.Window, s: Strings): String =
            s.get(R.string.boats_window, w.start, w.end)

        fun halfDayLabel(half: HalfDay, w: BoatInfo.Window, s: Strings): String =
            s.get(
                if (half == HalfDay.AM) R.string.boats_sheet_morning else R.string.boats_sheet_afternoon,
                window(w, s),
            )

        fun routeLine(route: Departure.Route): String =
            listOfNotNull(route.duration, route.port).joinToString(" · ")
    }
}
