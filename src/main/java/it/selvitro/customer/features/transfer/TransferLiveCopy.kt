/*
 * Turns the quote request and the operator list for a transfer into display labels, vehicle-bucket
 * summaries, operator lists, error messages and JSON bodies. Every offer helper goes through
 * optionOf, so an operator counts toward a vehicle bucket only through its first fitting option
 * for that vehicle. vehicleSummary, offering and visibleOperators shape what the operator strip
 * shows. goesToTender and tenderVehicle decide whether the booking takes the tender path and which
 * bucket it carries, and tenderBody serialises that. draftItem builds a separately keyed draft
 * from the same quote request, and no state is kept between calls.
 */
package it.selvitro.customer.features.transfer

import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.TransferOperators
import it.selvitro.customer.api.Vehicle
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.DateLabels
import it.selvitro.customer.format.Money
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Framework-free derivations for the Transferlive screens: labels, the vehicle buckets and
 * per-operator offers, the visible operator set, error messages and the tender and draft bodies.
 */
internal object TransferLiveCopy {
    // Cancellation / rating / driver labels ------------------------------------------------

    fun cancellation(hours: Int, operator: String, strings: Strings): String =
        if (hours >= 48 && hours % 24 == 0) strings.get(R.string.transferlive_drivers_cancel_days, hours / 24, operator)
        else strings.get(R.string.transferlive_drivers_cancel_hours, hours, operator)

    /** The operator name, trimmed, or the localised fallback when it is empty or absent. */
    fun operatorName(name: String?, strings: Strings): String =
        name?.trim()?.takeIf { it.isNotEmpty() }
            ?: strings.get(R.string.transferlive_live_unknown_driver)

    /**
     * A zero or negative count shows the "new" label rather than a review count, so an operator
     * with no reviews never reads as "0 reviews".
     */
    fun reviews(count: Int, strings: Strings): String = when {
        count <= 0 -> strings.get(R.string.transferlive_drivers_new)
        count == 1 -> strings.get(R.string.transferlive_drivers_reviews_one)
        else -> strings.get(R.string.transferlive_drivers_reviews, count)
    }

    /**
     * Only exactly one takes the singular string; zero goes through the plural form, so 0 yields
     * the plural text filled with 0.
     */
    fun driversCount(count: Int, strings: Strings): String =
        if (count == 1) strings.get(R.string.transferlive_drivers_count_one)
        else strings.get(R.string.transferlive_drivers_count, count)

    /**
     * Same singular and plural split as driversCount: 1 takes the singular string, and every other
     * count, 0 included, takes the plural.
     */
    fun offersCount(count: Int, strings: Strings): String =
        if (count == 1) strings.get(R.string.transferlive_live_offers_one)
        else strings.get(R.string.transferlive_live_offers, count)

    /**
     * Every vehicle other than SEDAN takes the minivan seats label.
     */
    fun seats(vehicle: Vehicle, strings: Strings): String =
        strings.get(if (vehicle == Vehicle.SEDAN) R.string.transferlive_drivers_sedan_seats else R.string.transferlive_drivers_minivan_seats)

    /** The deposit and balance amounts, formatted in euros, in the deposit line. */
    fun depositLine(deposit: Double, balance: Double, strings: Strings): String =
        strings.get(
            R.string.transferlive_live_deposit,
            Money.eur(deposit, strings.language),
            Money.eur(balance, strings.language),
        )

    /** A driver's vehicle name, falling back to the displayed type before a name is made up. */
    fun offerVehicle(vehicleName: String?, vehicleType: String, strings: Strings): String =
        vehicleName?.trim()?.takeIf { it.isNotEmpty() } ?: when (vehicleType.lowercase()) {
            "sedan" -> strings.get(R.string.transfer_sedan)
            "minivan" -> strings.get(R.string.transfer_minivan)
            else -> vehicleType
        }

    // Offers / buckets ----------------------------------------------------------------------

    /** An operator prices and books only when it takes direct bookings and the route isn't
     *  tender-only. */
    fun priced(dto: TransferOperators, op: TransferOperators.Operator): Boolean =
        op.directBookable && !dto.tenderOnly

    /**
     * Takes the first option in the operator's own list that matches the vehicle and fits; a
     * matching option that doesn't fit is skipped, and null means the operator doesn't cover the
     * bucket.
     */
    fun optionOf(op: TransferOperators.Operator, vehicle: Vehicle): TransferOperators.VehicleOption? =
        op.vehicles.firstOrNull { it.vehicle == vehicle && it.fits }

    /** A bucket's lowest total + the first car photo across the operators covering it. Null when
     *  no operator covers the bucket. */
    fun vehicleSummary(dto: TransferOperators, vehicle: Vehicle): VehicleSummary? {
        // At most one option per operator, ordered by total ascending; sortedBy is stable, so
        // equal totals keep the operators' list order.
        val covering = dto.operators
            .mapNotNull { optionOf(it, vehicle) }
            .sortedBy { it.total }
        // With operator totals 80.0 and 65.0 for the bucket, cheapest is 65.0; an empty list
        // returns null here before any photo is looked up.
        val cheapest = covering.firstOrNull()?.total ?: return null
        // The photo comes from the cheapest covering option that has a car image, which need not
        // be the cheapest option overall.
        val photo = covering.firstNotNullOfOrNull { it.car?.image }
        return VehicleSummary(vehicle, cheapest, photo)
    }

    /** The operators carrying a bucket, cheapest-within-bucket first when sorting by price. */
    fun offering(dto: TransferOperators, vehicle: Vehicle, byPrice: Boolean): List<TransferOperators.Operator> {
        // Uses the same optionOf test as vehicleSummary, so the operators listed always match the
        // ones counted in that bucket's summary.
        val carried = dto.operators.filter { optionOf(it, vehicle) != null }
        // The stable sort keeps the incoming order for equal totals, and without byPrice the list
        // stays in the order the operator list gives.
        return if (byPrice) carried.sortedBy { optionOf(it, vehicle)?.total ?: 0.0 } else carried
    }

    /** The first `first` operators, plus the chosen one even when it sorts below the fold — so a
     *  driver picked in a "See all" sheet stays named on the collapsed strip instead of vanishing
     *  from it while still checked as selected. */
    fun visibleOperators(all: List<TransferOperators.Operator>, selectedId: String?, first: Int = 3): List<TransferOperators.Operator> {
        // When the list has fewer than first entries, take returns all of them and the drop below
        // is empty, so nothing is pinned.
        val collapsed = all.take(first)
        // Only a selection beyond the first entries is appended. With five operators and the fifth
        // selected, four come back; a null id, or one already among the first three, leaves three.
        val pinned = all.drop(first).firstOrNull { it.providerId == selectedId }
        return if (pinned != null) collapsed + pinned else collapsed
    }

    // Star rating "4.8", formatted for the given language.
    fun rating(value: Double, language: String): String = String.format(DateLabels.javaLocale(language), "%.1f", value)

    // Tender ----------------------------------------------------------------------------------

    /** True when the booking must take the tender path: no operator list, a tender-only route,
     *  no operators, no driver picked, or the selected driver takes no direct bookings. */
    fun goesToTender(dto: TransferOperators?, selected: TransferOperators.Operator?): Boolean {
        // The checks short-circuit in order, so past this line dto is non-null with operators and
        // selected is non-null.
        if (dto == null || dto.tenderOnly || dto.operators.isEmpty() || selected == null) return true
        return !selected.directBookable
    }

    /** Which bucket the tender carries: the chosen option's when it fits, else the required one,
     *  else the fallback. */
    fun tenderVehicle(dto: TransferOperators?, chosen: TransferOperators.VehicleOption?, fallback: Vehicle): Vehicle =
        chosen?.takeIf { it.fits }?.vehicle ?: dto?.requiredVehicle ?: fallback

    /**
     * fromTotal is the lowest total among the fitting options for the bucket; photo may be null
     * when no covering option has a car image.
     */
    data class VehicleSummary(val vehicle: Vehicle, val fromTotal: Double, val photo: String?)

    // Errors ----------------------------------------------------------------------------------

    /** Localised message for a thrown error, picked by the error type and its code. */
    fun error(error: Throwable, strings: Strings): String = when (error) {
        // The Conflict code's label is the part before the first colon; for duplicates the part
        // after it is shown in the message.
        is ApiError.Conflict -> {
            // A code without a colon is its own label, so a bare "closed" still maps to the closed
            // message.
            val label = error.code.substringBefore(':')
            // The empty default keeps route empty when there is no colon, so a bare "duplicate"
            // falls back to the generic message.
            val route = error.code.substringAfter(':', "")
            when (label) {
                "closed" -> strings.get(R.string.transferlive_live_closed)
                "too_close" -> strings.get(R.string.transferlive_err_too_close)
                "no_region" -> strings.get(R.string.transferlive_err_no_region)
                "duplicate" -> if (route.isNotEmpty()) strings.get(R.string.transferlive_err_duplicate, route) else strings.get(R.string.transferlive_err_generic)
                else -> strings.get(R.string.transferlive_err_generic)
            }
        }
        is ApiError.BadRequest -> when (error.code) {
            "invalid_name" -> strings.get(R.string.transferlive_err_name)
            "invalid_phone" -> strings.get(R.string.transferlive_err_phone)
            "invalid_email" -> strings.get(R.string.transferlive_err_email)
            else -> strings.get(R.string.transferlive_err_generic)
        }
        is ApiError.RateLimited -> strings.get(R.string.transferlive_err_rate)
        is ApiError.Unavailable -> strings.get(R.string.transferlive_live_payment_unavailable)
        /**
         * Offline is matched by equality, not by type, so it is a single object rather than a
         * subclass.
         */
        ApiError.Offline -> strings.get(R.string.system_offline_check)
        else -> strings.get(R.string.transferlive_err_generic)
    }

    /** Parse an ISO-8601 timestamp, as an offset date-time or as an instant; null when neither fits. */
    fun instant(iso: String): Instant? =
        runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(iso) }.getOrNull()

    // Checkout body ---------------------------------------------------------------------------

    /** A well-formed address, trimmed + lowercased — or null when malformed. */
    fun validEmail(raw: String): String? {
        // Trimming and lowercasing run before the match, so a valid result is always returned
        // lowercase, and inner whitespace makes the match fail.
        val normalised = raw.trim().lowercase()
        return normalised.takeIf { it.matches(EMAIL) }
    }

    /**
     * The tender request body: the route, date and time, passengers, luggage, one vehicle bucket,
     * the buyer's contact details, the extras, the accepted terms version and the locale.
     */
    fun tenderBody(
        request: TransferQuoteModel.QuoteRequest,
        vehicle: Vehicle,
        name: String,
        email: String?,
        phone: String,
        pickupAddress: String?,
        flightNumber: String?,
        termsVersion: String,
        locale: String,
    ): JsonObject = buildJsonObject {
        // A missing endpoint is sent as an empty slug rather than leaving the key out.
        put("from", request.from?.slug ?: "")
        put("to", request.to?.slug ?: "")
        put("date", request.dateString)
        put("time", request.timeString)
        put("pax", request.pax)
        // The luggage flag maps to exactly two values: "large" when set, else "cabin".
        put("luggage", if (request.largeLuggage) "large" else "cabin")
        // Any vehicle other than SEDAN is sent as "minivan".
        put("vehicle", if (vehicle == Vehicle.SEDAN) "sedan" else "minivan")
        put("name", name.trim())
        // A null email leaves the key out entirely, while phone is always sent as given, without
        // trimming.
        if (email != null) put("email", email)
        put("phone", phone)
        // A blank pickup address is left out. The flight number that follows keeps the same
        // trim-and-skip rule and falls back to the extras' pickup number when the argument is
        // blank.
        pickupAddress?.trim()?.takeIf { it.isNotEmpty() }?.let { put("pickupAddress", it) }
        (flightNumber?.trim()?.takeIf { it.isNotEmpty() }
            ?: request.extras.pickupNumber.trim().takeIf { it.isNotEmpty() })?.let { put("flightNumber", it) }
        // The buyer's extras travel with the tender too.
        request.extras.writeTo(this)
        // buildJsonObject replaces a repeated key with the later value, so these three keys win
        // over any same-named key that writeTo put in, while writeTo can replace earlier keys.
        put("termsVersion", termsVersion)
        put("locale", locale)
        put("platform", "android")
    }

    // Drafts ----------------------------------------------------------------------------------

    /**
     * One persisted draft item for the Transferlive booking: the route, date and time, passengers,
     * luggage, vehicle and provider, plus the priced addons, the return leg and the guided stop
     * when set.
     */
    fun draftItem(request: TransferQuoteModel.QuoteRequest, vehicle: Vehicle, providerId: String): JsonObject =
        buildJsonObject {
            // The draft uses its own key names (fromSlug, toSlug, passengers) where the tender
            // uses from, to and pax, so the two bodies can't be swapped.
            put("type", "transfer")
            put("fromSlug", request.from?.slug ?: "")
            put("toSlug", request.to?.slug ?: "")
            put("date", request.dateString)
            put("time", request.timeString)
            put("passengers", request.pax)
            put("luggage", if (request.largeLuggage) "large" else "cabin")
            put("vehicle", if (vehicle == Vehicle.SEDAN) "sedan" else "minivan")
            // stop is always sent as explicit null; a guided stop travels only in the separate
            // guides array below.
            put("stop", JsonNull)
            put("providerId", JsonPrimitive(providerId))
            // The addons key is left out rather than sent as an empty value when no priced addon
            // is set.
            request.extras.pricedAddons().takeIf { it.isNotEmpty() }?.let { put("addons", it) }
            val extras = request.extras
            val returnDate = extras.returnDate
            val returnTime = extras.returnTime
            // The return leg is written only when both date and time are set; either one alone
            // drops the leg.
            if (returnDate != null && returnTime != null) {
                put("return", buildJsonObject {
                    put("date", returnDate.toString())
                    // Zero-padded hours and minutes, so 9 and 5 give "09:05"; Locale.ROOT keeps
                    // the digits ASCII in every user locale.
                    put("time", "%02d:%02d".format(Locale.ROOT, returnTime.hour, returnTime.minute))
                })
            }
            // The guides array holds at most one entry, taken from the stop's guide.
            extras.stop?.guide?.let { guide ->
                put("guides", JsonArray(listOf(buildJsonObject {
                    put("slug", guide.slug)
                    put("language", guide.language)
                })))
            }
        }

    private val EMAIL = Regex("^[^\\s@]{1,64}@[^\\s@]{1,190}\\.[^\\s@]{2,24}$")
}
