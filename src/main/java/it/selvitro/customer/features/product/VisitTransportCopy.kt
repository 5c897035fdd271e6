/*
 * Turns a visit's transport data into display text and amounts: durations, vehicle and operator
 * lines, travel and price clauses, booking summaries, grand totals and pay-now deposits. It also
 * picks a default departure point, first by slug, then by nearest great-circle distance. The
 * object holds no state, gets all wording through Strings, and rounds every money sum to cents
 * through round2.
 */
package it.selvitro.customer.features.product

import it.selvitro.customer.R
import it.selvitro.customer.api.DraftTransport
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.TourTransport
import it.selvitro.customer.api.TransferLocation
import it.selvitro.customer.app.Strings
import it.selvitro.customer.format.Money
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object VisitTransportCopy {
    /** Format a duration in minutes as a localized string. */
    fun minutes(total: Int, s: Strings): String = when {
        // Under an hour shows minutes only, for example 45 gives the minutes string with 45.
        total < 60 -> s.get(R.string.visit_minutes, total)
        // Whole hours drop the minutes part, so 120 gives 2 hours, while 135 falls through to 2
        // hours 15 minutes.
        total % 60 == 0 -> s.get(R.string.visit_hours, total / 60)
        else -> s.get(R.string.visit_hours_minutes, total / 60, total % 60)
    }

    /** Vehicle label line ("Sedan" / "Minivan") — null when unknown. */
    fun vehicleLine(vehicle: String?, s: Strings): String? = when (vehicle) {
        "sedan" -> s.get(R.string.visit_transport_sedan)
        "minivan" -> s.get(R.string.visit_transport_minivan)
        else -> null
    }

    /** Travel line from travel time and/or start time, or null when nothing is known. */
    fun travelLine(quote: TourTransport.Quote, startTime: String?, s: Strings): String? {
        // A travel time of zero or below counts as unknown, so only the start-time line (or null)
        // can result.
        val travel = quote.travelMinutes?.takeIf { it > 0 }?.let { minutes(it, s) }
        return when {
            travel != null && startTime != null -> s.get(R.string.visit_transport_travel, travel, startTime)
            travel != null -> s.get(R.string.visit_transport_travel_only, travel)
            startTime != null -> s.get(R.string.visit_transport_on_time, startTime)
            else -> null
        }
    }

    /** Price delta clause ("+ …" for a fixed total / "~ …" for an indicative one) or null when unknown. */
    fun priceDelta(quote: TourTransport.Quote?, s: Strings): String? {
        // A total counts only on a fixed quote; a fixed quote with a null total still falls
        // through to the indicative "~" clause.
        val fixed = quote?.takeIf { it.fixed }
        fixed?.total?.let { return "+ ${Money.eur(it, s.language)}" }
        quote?.indicativeTotal?.let { return "~ ${Money.eur(it, s.language)}" }
        return null
    }

    /** Operator badge line: vehicle, rating with review count, and a note when not direct. */
    fun operatorLine(o: TourTransport.Operator, s: Strings): String =
        listOfNotNull(
            if (o.vehicle == "minivan") s.get(R.string.visit_vehicle_minivan) else s.get(R.string.visit_vehicle_sedan),
            o.rating?.takeIf { (o.reviewCount ?: 0) > 0 }?.let {
                // Locale.ROOT keeps a dot as the decimal separator whatever the app language, for
                // example 4.66 becomes "4.7"; the rating is shown only when reviewCount is above
                // zero.
                s.get(R.string.visit_transport_rating, "%.1f".format(Locale.ROOT, it), o.reviewCount ?: 0)
            },
            if (o.direct) null else s.get(R.string.visit_transport_outside_window),
        ).joinToString(" · ")

    /** Visit + transport grand total, or null when any part is unquoted. */
    fun total(visit: Double?, quote: TourTransport.Quote?): Double? =
        if (visit != null && quote?.takeIf { it.fixed }?.total != null)
            /**
             * The condition above guarantees a non-null fixed total, for example 120.0 plus 35.5
             * gives 155.5; a non-fixed quote gives null even when the visit price is known.
             */
            round2(visit + quote.total!!) else null

    /** Amount payable now for the visit plus fixed transport, or null when either part is unknown. */
    fun deposit(transport: TourTransport?): Double? {
        // Both pay-now parts must be present, and the transport part only from a fixed quote, or
        // the deposit is null.
        val payNow = transport?.visit?.payNow ?: return null
        val t = transport.quote?.takeIf { it.fixed }?.payNow ?: return null
        return round2(payNow + t)
    }

    /**
     * "Leaving from" default: the departure point matching the slug → the nearest one by km
     * when the slug's location has coordinates → the first departure point.
     * Null only when there are no departures.
     */
    fun nearest(
        fromSlug: String,
        departures: List<TourTransport.Place>,
        locations: List<TransferLocation>,
    ): TourTransport.Place? {
        // An exact slug match wins before any distance is computed.
        departures.firstOrNull { it.slug == fromSlug }?.let { return it }

        // Without coordinates for the origin, distance cannot be ranked, so the first departure is
        // the default.
        val from = locations.firstOrNull { it.slug == fromSlug }
            ?.takeIf { it.lat != null && it.lng != null } ?: return departures.firstOrNull()

        // Places with unknown coordinates score Double.MAX_VALUE and lose to any located place; on
        // ties minByOrNull keeps the first such place, and an empty list gives null.
        return departures.minByOrNull { distanceTo(from, it, locations) }
    }

    /** Distance in km to the place's location, or Double.MAX_VALUE when its coordinates are unknown. */
    private fun distanceTo(
        from: TransferLocation,
        place: TourTransport.Place,
        locations: List<TransferLocation>,
    ): Double {
        val to = locations.firstOrNull { it.slug == place.slug }
            ?.takeIf { it.lat != null && it.lng != null } ?: return Double.MAX_VALUE
        // The origin's coordinates were already checked in nearest, which is why the !! on from
        // holds.
        return km(from.lat!!, from.lng!!, to.lat!!, to.lng!!)
    }

    /** Great-circle (Haversine) distance in km. */
    private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Mean Earth radius in kilometres, so the result comes out in km.
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        // Haversine term a lies between 0 and 1 for valid coordinates.
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                (sin(dLng / 2) * sin(dLng / 2))
        // The central angle 2·asin(√a) times the radius gives the arc length.
        return 2 * r * asin(sqrt(a))
    }

    /** One-line booking summary ("From … · Sedan · Pickup …"). */
    fun summary(fromName: String, vehicle: String?, pickup: String?, s: Strings): String = listOfNotNull(
        s.get(R.string.visit_transport_from, fromName),
        when (vehicle) {
            "sedan" -> s.get(R.string.visit_vehicle_sedan)
            "minivan" -> s.get(R.string.visit_vehicle_minivan)
            else -> null
        },
        pickup?.let { s.get(R.string.visit_transport_pickup_short, it) },
    ).joinToString(" · ")

    /** Map a draft's transport onto the quote shape; mode defaults to "request". */
    fun fromDraft(t: DraftTransport): TourTransport.Quote = TourTransport.Quote(
        mode = t.mode ?: "request",
        vehicle = t.vehicle, pickupTime = t.pickupTime, returnTime = t.returnTime,
        travelMinutes = t.travelMinutes, total = t.total, payNow = t.payNow, payLater = t.payLater,
    )

    /** True when not priced per person, or when the product has group tiers. */
    fun isPerGroup(detail: ProductDetail, perPerson: Boolean): Boolean =
        !perPerson || detail.groupTiers.isNotEmpty()

    /**
     * Scales to cents, rounds half up and scales back, for example 10.126 becomes 1012.6, then
     * 1013, then 10.13.
     */
    private fun round2(v: Double): Double = Math.round(v * 100) / 100.0
}
