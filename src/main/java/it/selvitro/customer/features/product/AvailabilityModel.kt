/*
 * Holds one product's availability calendar and the customer's pick on it. Each load fetches one
 * month, shows it and adds its days to a cache of every day seen, so lookups can reach nights in
 * months that are off screen. Taps go through canTap and tap, which set a single day or a
 * two-ended stay range; state, total, guestLimit and selection then read that pick. Changing month
 * only redraws the cached days, so load has to be called afterwards to fetch the new month.
 */
package it.selvitro.customer.features.product

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.AvailabilityMonth
import it.selvitro.customer.api.CatalogLoading
import it.selvitro.customer.api.PriceUnit
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.format.CalendarDay

import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * The loadable, selectable calendar for one product.
 *
 * Availability arrives **month by month**. The days loaded for other months are kept, so a stay
 * that starts in one month and ends in the next can still look up every night of its range.
 *
 * Selection:
 * - a stay's range is chosen with **two taps** — the first sets check-in, the second sets
 *   check-out; a tap that cannot close the range starts it over;
 * - other products select a single day;
 * - the guest count is clamped to what the chosen day can actually take.
 */
class AvailabilityModel(val kind: ProductKind, val id: String, startMonth: String = CalendarDay.monthKey(Instant.now())) {
    /** The month currently on screen. */
    var month by mutableStateOf(startMonth)
        private set

    /** The assembled days for [month]. */
    var days by mutableStateOf<List<AvailabilityMonth.Day>>(emptyList())

    var loading by mutableStateOf(false)
        private set

    var error by mutableStateOf<ApiError?>(null)
        private set

    /**
     * Starts at two; forProduct and single-day taps pull it inside guestLimit.
     */
    var guests by mutableIntStateOf(2)

    /** Check-in day, stay products only. */
    var checkIn by mutableStateOf<String?>(null)
        private set

    /** Check-out day, stay products only. */
    var checkOut by mutableStateOf<String?>(null)
        private set

    /** The single chosen day for products that are not stays. Set by [tap]. */
    var selectedDate by mutableStateOf<String?>(null)
        internal set

    var cleaningFee: Double? = null
    var minNights = 1
    /** The product's own cap, set when the model is built; the slot count narrows it further. */
    var maxGuests: Int? = null

    /**
     * Every day ever loaded, keyed by date; later loads of the same date replace the earlier
     * record.
     */
    private val seen = LinkedHashMap<String, AvailabilityMonth.Day>()

    fun nextMonth() = shift(+1)
    fun previousMonth() = shift(-1)

    private fun shift(delta: Int) {
        month = CalendarDay.shiftMonth(month, delta)
        // Only the cache is used here, so an unloaded month shows no days until load finishes.
        days = seen.values.filter { it.date.startsWith(month) }.sortedBy { it.date }
    }

    suspend fun load(api: CatalogLoading) {
        // Captures the month at call time so the check after the request can tell whether the
        // customer has moved on.
        val forMonth = month
        loading = true
        error = null
        try {
            val result = api.availability(kind, id, forMonth)
            // The customer may have turned the page while this request was in flight; a late
            // response for a month they have left would otherwise clobber the one they are on.
            if (forMonth != month) return
            // Merged into the cache before replacing days, so range lookups keep this month after
            // the page turns.
            result.days.forEach { seen[it.date] = it }
            days = result.days
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being reported as an
            // error.
            throw e
        } catch (e: Exception) {
            if (forMonth != month) return
            // Any failure that is not an ApiError is reported as ApiError.Server(-1).
            error = e as? ApiError ?: ApiError.Server(-1)
        }
        loading = false
    }

    /** The day record for [date], if its month has been loaded. */
    fun day(date: String) = days.firstOrNull { it.date == date } ?: seen[date]

    /**
     * A date whose month was never loaded counts as unavailable.
     */
    private fun isAvailable(date: String) = day(date)?.available ?: false

    /** True only if every night in the range has inventory — one sold-out night fails the stay. */
    private fun nightsAreFree(from: String, to: String): Boolean {
        val nightly = CalendarDay.nights(from, to)
        // An empty night list fails, so a zero-length range never passes.
        return nightly.isNotEmpty() && nightly.all(::isAvailable)
    }

    /** True when picking [date] closes a valid stay range from the open check-in. */
    private fun closesRange(date: String): Boolean {
        val start = checkIn ?: return false
        // Dates compare as strings, which relies on the key format sorting in date order. A tap on
        // or before check-in, or one made after check-out is already set, cannot close the range.
        if (kind != ProductKind.STAY || checkOut != null || date <= start) return false
        val nights = CalendarDay.daysBetween(start, date) ?: return false
        // A minNights of 0 or less still needs one night. For example, with check-in on the 10th
        // and minNights 3, a tap on the 12th gives 2 nights and fails.
        return nights >= maxOf(1, minNights) && nightsAreFree(start, date)
    }

    /**
     * A day accepts a tap when it is available or when it closes the open stay range.
     * A day the seller marks closed can only become a boundary while a partial range needs closing.
     */
    fun canTap(date: String) = closesRange(date) || isAvailable(date)

    /**
     * Moves the picker. Products other than stays take the day as chosen; a stay treats the first
     * tap as check-in and a tap that closes the range as check-out, and any other tap restarts the
     * range from there.
     */
    fun tap(date: String) {
        if (!canTap(date)) return
        if (kind != ProductKind.STAY) {
            selectedDate = date
            clampGuests()
            return
        }
        // A tap that cannot close the range restarts it. With check-in on the 10th, a tap on the
        // 8th makes the 8th the new check-in.
        if (closesRange(date)) {
            checkOut = date
        } else {
            checkIn = date
            checkOut = null
        }
    }

    /**
     * Everything the calendar needs to know about one cell. [isInRange] is the nights strictly
     * between the two ends; the ends are called out by [isCheckIn]/[isCheckOut].
     */
    data class DayState(
        /** Whether availability metadata exists for this day. */
        val isKnown: Boolean,
        val isPast: Boolean,
        val isAvailable: Boolean,
        val isSelectable: Boolean,
        val isSelected: Boolean,
        val isCheckIn: Boolean,
        val isCheckOut: Boolean,
        val isInRange: Boolean,
        val hasRange: Boolean,
    )

    fun state(of: String, today: String = CalendarDay.todayKey()): DayState {
        val day = day(of)
        val ci = checkIn
        val co = checkOut
        return DayState(
            isKnown = day != null,
            isPast = of < today,
            isAvailable = day?.available ?: false,
            isSelectable = canTap(of),
            isSelected = of == selectedDate || of == ci || of == co,
            isCheckIn = of == ci,
            isCheckOut = of == co,
            isInRange = ci != null && co != null && of > ci && of < co,
            hasRange = ci != null && co != null,
        )
    }

    /** The nights between the two ends, for the range summary. */
    val nights: Int
        get() {
            val ci = checkIn ?: return 0
            val co = checkOut ?: return 0
            return maxOf(0, CalendarDay.daysBetween(ci, co) ?: 0)
        }

    /** The chosen night range total; a night without its own price falls back to [base]. */
    private fun nightsTotal(base: Double): Double {
        val ci = checkIn ?: return 0.0
        val co = checkOut ?: return 0.0
        // Each night uses its own price when its day record has one. For example, with nights at
        // 100, unpriced and 120 on a base of 90, the total is 310.
        return CalendarDay.nights(ci, co).sumOf { day(it)?.price ?: base }
    }

    fun total(priceFrom: Double, unit: PriceUnit): Double = when (unit) {
        // Single-day units charge nothing until a day is chosen, so a stay's range alone prices
        // only PER_NIGHT.
        PriceUnit.PER_PERSON -> if (selectedDate == null) 0.0 else priceFrom * guests
        PriceUnit.PER_NIGHT -> nightsTotal(priceFrom)
        PriceUnit.PER_DAY, PriceUnit.PER_GROUP, PriceUnit.FROM ->
            if (selectedDate == null) 0.0 else priceFrom
    }

    /**
     * The most guests the chosen day can take. The product caps it outright; for a tour the
     * remaining slots of the chosen day cap it too.
     */
    fun guestLimit(fallback: Int = 8): Int {
        val productCap = maxGuests ?: fallback
        // A slot count of zero or less is ignored, which leaves only the product cap.
        val slotCap = if (kind == ProductKind.TOUR) selectedDate?.let { day(it)?.slots }?.takeIf { it > 0 } else null
        // With no maxGuests, the default fallback of 8 and a tour day showing 3 slots, the limit
        // is 3. The result is never below 1, even when maxGuests is 0.
        return maxOf(1, slotCap?.let { minOf(productCap, it) } ?: productCap)
    }

    /** Pulls the headcount back inside the limit after the day changes, so the two never disagree. */
    fun clampGuests() {
        guests = guests.coerceIn(1, guestLimit())
    }

    val isComplete: Boolean
        get() = if (kind == ProductKind.STAY) checkIn != null && checkOut != null && nights >= minNights
        else selectedDate != null

    val selection: BookingSelection?
        get() = if (!isComplete) null else BookingSelection(selectedDate, checkIn, checkOut, guests, nights)

    companion object {
        /** Null for products other than tours, stays and boats. */
        fun forProduct(detail: ProductDetail, startMonth: String = CalendarDay.monthKey(Instant.now())): AvailabilityModel? {
            // Other kinds get no model, so the caller shows no calendar for them.
            val bookable = detail.card.kind in setOf(ProductKind.TOUR, ProductKind.STAY, ProductKind.BOAT)
            if (!bookable) return null
            val model = AvailabilityModel(detail.card.kind, detail.card.id, startMonth)
            // The detail's own cap wins; a stay's guest count is used only when it is positive.
            model.maxGuests = detail.maxGuests ?: detail.stay?.guests?.takeIf { it > 0 }
            model.cleaningFee = detail.stay?.cleaningFee
            model.minNights = detail.stay?.minStay ?: 1
            // Brings the default of two guests inside the cap, so a product capped at 1 starts
            // with 1.
            model.clampGuests()
            return model
        }
    }
}
