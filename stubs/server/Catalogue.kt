/*
 * STAND-IN backend, catalogue side (TravelerApi's anonymous calls): home, deals, search,
 * destinations, products, availability, tours, boats and boat routes, rentals, transfers,
 * remote content and config, legal documents, and checkout drafts priced from the seed.
 */
package stubs.server

import kotlinx.serialization.json.*
import java.time.*
import kotlin.math.*

private val DETAIL_KEYS = listOf("description", "highlights", "inclusions", "notIncluded", "requirements", "itinerary",
    "meetingPoint", "durationLabel", "maxGuests", "languages", "departureTime", "cancellation", "bookingMode", "stay",
    "boat", "hasDepartures", "childDiscount", "groupTiers", "rental")

class Catalogue(private val s: Store) {
    private val startedAt = now()

    fun card(p: JsonObject): JsonObject = jo(
        "type" to p["kind"].s, "id" to p["id"].s, "slug" to p["slug"].s, "title" to p["title"].s,
        "subtitle" to p["subtitle"].s, "imageUrl" to p["image"].s?.let { "media:$it" }, "priceFrom" to p["priceFrom"].d,
        "priceUnit" to p["priceUnit"].s, "rating" to p["rating"].d, "reviewCount" to p["reviewCount"].i,
        "locationSlug" to p["destination"].s, "routesCount" to routesOf(p).size.takeIf { p["kind"].s == "boat" },
        "operatorName" to s.operator(p["operator"].s)?.get("name").s, "maxGuests" to p["maxGuests"].i,
        "vehicleKind" to p["vehicleKind"].s,
    )

    fun webUrl(kind: String, slug: String) = "https://site.example/$kind/$slug"

    /** The product; a boat asked for with its [departure] port also sells that port's route prices. */
    fun detail(p: JsonObject, near: String?, departure: String? = null): JsonObject {
        val op = s.operator(p["operator"].s)
        val extra = DETAIL_KEYS.mapNotNull { k -> p[k]?.let { k to it } }.toMap()
        val rental = p["rental"].o?.let { r ->
            val mins = near?.let { minutes(it, p["destination"].s) }
            r.minus("minutesFromYou", extra = mapOf("minutesFromYou" to mins, "place" to s.destination(p["destination"].s)?.get("name").s))
        }
        return JsonObject(extra + jo(
            "card" to card(p), "gallery" to p["gallery"].strs.map { "media:$it" }.ifEmpty { listOfNotNull(p["image"].s?.let { "media:$it" }) },
            "operator" to op?.let { jo("name" to it["name"].s, "rating" to it["rating"].d, "reviewCount" to it["reviewCount"].i) },
            "webUrl" to webUrl(p["kind"].s!!, p["slug"].s!!), "placeName" to s.destination(p["destination"].s)?.get("name").s,
            "rental" to rental, "boat" to departure?.let { d -> p["boat"].o?.let { it.minus("options", extra = mapOf("options" to it["options"].objs + routeOptions(p, d))) } },
        ))
    }

    // ---- geography -----------------------------------------------------------------------------

    private fun coords(slug: String?): Pair<Double, Double>? {
        val o = s.destination(slug) ?: s.location(slug) ?: return null
        return (o["lat"].d ?: return null) to (o["lng"].d ?: return null)
    }
    fun km(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val r = 6371.0; val dLat = Math.toRadians(b.first - a.first); val dLng = Math.toRadians(b.second - a.second)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLng / 2).pow(2)
        return 2 * r * asin(sqrt(h))
    }
    /** Driving minutes between two places (road factor 1.4, 40 km/h), null when unknown. */
    fun minutes(from: String?, to: String?): Int? {
        val a = coords(from) ?: return null; val b = coords(to) ?: return null
        return (km(a, b) * 1.4 / 40.0 * 60).roundToInt()
    }

    fun nearest(lat: Double, lng: Double, maxKm: Double = 25.0): JsonObject? =
        (s.destinations + s.locations).filter { it["lat"].d != null }
            .map { it to km(lat to lng, it["lat"].d!! to it["lng"].d!!) }
            .filter { it.second <= maxKm }.minByOrNull { it.second }?.first

    // ---- deals -----------------------------------------------------------------------------------

    fun deals(): List<JsonObject> = s.seed["deals"].objs.mapNotNull { d ->
        val p = s.product(null, d["product"].s!!) ?: return@mapNotNull null
        val slot = today().plusDays((d["slotInDays"].i ?: 1).toLong())
        val ends = startedAt.plusSeconds(((d["endsInHours"].d ?: 24.0) * 3600).toLong())
        val orig = d["originalPrice"].d ?: p["priceFrom"].d ?: 0.0; val price = d["dealPrice"].d!!
        jo("id" to d["id"].s, "productType" to p["kind"].s, "productId" to p["id"].s, "productSlug" to p["slug"].s,
            "title" to (d["title"].s ?: p["title"].s), "imageUrl" to p["image"].s?.let { "media:$it" },
            "slotAt" to isoRome(slot, d["slotTime"].s ?: p["departureTime"].s), "originalPrice" to orig, "dealPrice" to price,
            "discountPercent" to ((1 - price / orig) * 100).roundToInt(), "endsAt" to iso(ends),
            "seatsLeft" to d["seats"].i?.let { it - bookedUnits(p, slot) }?.coerceAtLeast(0),
            "status" to if (ends > now()) "active" else "expired")
    }

    /** The live deal price of [p] on [day], if any. */
    fun dealPrice(p: JsonObject, day: LocalDate): Double? = deals().firstOrNull {
        it["productId"].s == p["id"].s && it["status"].s == "active" && it["slotAt"].s!!.startsWith(day.toString())
    }?.get("dealPrice").d

    // ---- availability ------------------------------------------------------------------------------

    /** Units of [p] taken on [day]: guests for per-person products, else one per booking. */
    fun bookedUnits(p: JsonObject, day: LocalDate, offerId: String? = null): Int = s.bookings.values.filter { b ->
        b.productId == p["id"].s && b.status !in setOf("cancelled", "declined", "expired", "refunded") &&
            (offerId == null || b.details.any { it["value"].s == offerId }) && covers(b, day)
    }.sumOf { if (p["priceUnit"].s == "per_person") it.guests ?: 1 else 1 }

    private fun covers(b: Booking, day: LocalDate): Boolean {
        val a = date(b.startDate) ?: return false; val e = date(b.endDate) ?: a
        return if (e > a) day >= a && day < e else day == a
    }

    fun open(p: JsonObject, day: LocalDate): Boolean {
        if (day <= today()) return false
        if (day.dayOfWeek.value in p["closedWeekdays"].arr.mapNotNull { it.i }) return false
        val season = p["season"].o ?: return true
        val md = "%02d-%02d".format(day.monthValue, day.dayOfMonth)
        return md >= season["from"].s!! && md <= season["to"].s!!
    }

    fun left(p: JsonObject, day: LocalDate): Int =
        if (!open(p, day)) 0 else ((p["capacity"].i ?: 1) - bookedUnits(p, day)).coerceAtLeast(0)

    fun availability(kind: String, id: String, month: String): JsonObject {
        val p = s.product(kind, id) ?: notFound("product")
        val ym = runCatching { YearMonth.parse(month) }.getOrElse { badRequest("invalid_params") }
        val days = (1..ym.lengthOfMonth()).map { ym.atDay(it) }.map { day ->
            val left = left(p, day)
            jo("date" to day.toString(), "available" to (left > 0), "slots" to left,
                "price" to (dealPrice(p, day) ?: p["priceFrom"].d).takeIf { left > 0 })
        }
        return jo("type" to p["kind"].s, "id" to p["id"].s, "month" to month, "days" to days)
    }

    // ---- tours -------------------------------------------------------------------------------------

    fun offersOf(tourSlug: String) = s.seed["tourOffers"].objs.filter { it["tour"].s == tourSlug }

    fun seatsLeft(p: JsonObject, o: JsonObject, days: List<LocalDate>): Map<String, Int> = days.filter { open(p, it) }
        .associate { it.toString() to ((o["capacity"].i ?: 0) - bookedUnits(p, it, o["offerId"].s)).coerceAtLeast(0) }

    fun tourOperator(p: JsonObject, o: JsonObject, date: String?, guests: Int): JsonObject {
        val op = s.operator(o["operator"].s)
        val days = date(date)?.let { listOf(it) } ?: (1..45).map { today().plusDays(it.toLong()) }
        val perPerson = o["priceUnit"].s != "group"
        val total = money((o["fromPrice"].d ?: 0.0) * if (perPerson) guests else 1)
        val payNow = o["payNowUnit"].d?.let { money(it * if (perPerson) guests else 1) }
        val direct = o["direct"].b == true
        return jo("offerId" to o["offerId"].s, "providerName" to op?.get("name").s, "fromPrice" to o["fromPrice"].d,
            "priceUnit" to (o["priceUnit"].s ?: "person"), "maxGuests" to o["maxGuests"].i, "durationHours" to o["durationHours"].s,
            "departurePoint" to o["departurePoint"].s, "departureTime" to o["departureTime"].s,
            "image" to o["image"].s?.let { "media:$it" }, "boatsCount" to (o["boatsCount"].i ?: 1), "capacity" to o["capacity"].i,
            "seatsLeft" to seatsLeft(p, o, days), "payNowUnit" to o["payNowUnit"].d, "inclusions" to o["inclusions"],
            "notIncluded" to o["notIncluded"],
            "booking" to jo("kind" to if (direct && payNow != null) "pay" else "request", "total" to total, "payNow" to payNow,
                "balance" to payNow?.let { money(total - it) }, "full" to (payNow == total), "direct" to direct))
    }

    fun tourOffers(slug: String, date: String?, guests: Int): JsonObject {
        val p = s.product("tour", slug) ?: s.product("service", slug) ?: notFound("tour")
        val ncc = s.seed["ncc"].o?.get(slug).o?.let { n ->
            jo("initialDeparture" to n["departures"].objs.firstOrNull()?.get("slug").s, "departures" to n["departures"].objs.map { d ->
                val ops = d["operators"].objs.map { op ->
                    val o = s.operator(op["providerId"].s)
                    op.minus(extra = mapOf("providerName" to o?.get("name").s, "ratingAvg" to o?.get("rating").d, "ratingCount" to (o?.get("reviewCount").i ?: 0)))
                }
                jo("slug" to d["slug"].s, "label" to (d["label"].s ?: s.placeRef(d["slug"].s)?.get("name").s),
                    "fromPrice" to ops.flatMap { it["vehicles"].objs }.minOfOrNull { it["price"].d!! }, "operators" to ops)
            })
        }
        val exp = s.seed["experiences"].o?.get(slug).objs.takeIf { it.isNotEmpty() }?.let { offers ->
            jo("offers" to offers.map { it.minus("times", "closedWeekdays", "operator", extra = mapOf("operatorName" to s.operator(it["operator"].s)?.get("name").s)) })
        }
        val visit = p["visitPrice"].d?.let { unit ->
            val total = money(unit * guests); val now = money(total * 0.2); jo("total" to total, "payNow" to now, "payLater" to money(total - now))
        }
        return jo("operators" to offersOf(p["slug"].s!!).map { tourOperator(p, it, date, guests) }, "ncc" to ncc,
            "experience" to exp, "visit" to visit, "hostName" to s.operator(p["operator"].s)?.get("name").s)
    }

    fun experienceAvailability(tourId: String, month: String?): JsonObject {
        val p = s.product(null, tourId) ?: notFound("tour")
        val ym = month?.let { runCatching { YearMonth.parse(it) }.getOrNull() } ?: YearMonth.from(today())
        val offers = s.seed["experiences"].o?.get(p["slug"].s!!).objs
        return jo("offers" to offers.associate { o ->
            o["id"].s!! to jo("days" to (1..ym.lengthOfMonth()).map { ym.atDay(it) }.associate { day ->
                val closed = !open(p, day) || day.dayOfWeek.value in o["closedWeekdays"].arr.mapNotNull { it.i }
                val seats = o["shared"].o?.get("seats").i ?: 0
                day.toString() to jo("configured" to true, "closed" to closed, "slots" to if (closed) emptyList() else o["times"].strs.map { t ->
                    val taken = s.bookings.values.filter { b -> b.productId == p["id"].s && b.startDate == day.toString() && b.startTime == t &&
                        b.details.any { it["value"].s == o["id"].s } && b.status !in setOf("cancelled", "declined") }
                    jo("time" to t, "sharedLeft" to (seats - taken.sumOf { it.guests ?: 1 }).coerceAtLeast(0),
                        "privateFree" to taken.isEmpty(), "direct" to (o["direct"].b == true))
                })
            })
        })
    }

    private fun tourPrice(p: JsonObject, from: String?): JsonObject {
        val offers = offersOf(p["slug"].s!!)
        val cheapest = offers.filter { it["fromPrice"].d != null }.minByOrNull { it["fromPrice"].d!! }
        val min = cheapest?.get("fromPrice").d ?: p["priceFrom"].d
        return when {
            p["tourKind"].s == "driver" -> {
                val dep = s.seed["ncc"].o?.get(p["slug"].s!!).o?.get("departures").objs.orEmpty()
                val here = dep.firstOrNull { it["slug"].s == from } ?: dep.firstOrNull()
                val price = here?.get("operators").objs.orEmpty().flatMap { it["vehicles"].objs }.minOfOrNull { it["price"].d!! }
                jo("mode" to if (here?.get("slug").s == from) "from_here" else "from_departure", "amount" to price, "unit" to "per_group",
                    "departureSlug" to here?.get("slug").s, "departureName" to s.placeRef(here?.get("slug").s)?.get("name").s)
            }
            min == null -> jo("mode" to "request")
            else -> jo("mode" to "fixed", "amount" to min, "unit" to (cheapest?.get("priceUnit").s?.let { "per_$it" } ?: p["priceUnit"].s))
        }
    }

    fun tourItem(p: JsonObject, from: String?): JsonObject = jo(
        "card" to card(p), "kind" to (p["tourKind"].s ?: "activity"), "durationMinutes" to (p["durationMinutes"].i ?: 0),
        "halfDay" to ((p["durationMinutes"].i ?: 0) in 1..240), "meetingPoint" to p["meetingPoint"].o?.get("address").s,
        "minutesFromYou" to from?.let { minutes(it, p["destination"].s) },
        "group" to from?.let { if (s.destinationOf(it) == p["destination"].s) "here" else "nearby" },
        "price" to tourPrice(p, from), "operators" to offersOf(p["slug"].s!!).size.takeIf { it > 0 },
        "groupTiers" to p["groupTiers"], "themes" to p["themes"],
    )

    /** The tours hub from the departure [from]; with none (no departure known yet) every driver destination is in `metas`. */
    fun toursGrouped(from: String?): JsonObject {
        val place = from?.let { s.placeRef(it) ?: notFound("place") }
        val tours = s.products.filter { it["kind"].s == "tour" }
        fun of(kind: String) = tours.filter { (it["tourKind"].s ?: "activity") == kind }.map { tourItem(it, from) }
        val drivers = tours.filter { it["tourKind"].s == "driver" }
        val metas = drivers.groupBy { it["destination"].s!! }.map { (dest, ts) ->
            val items = ts.map { tourItem(it, from) }
            val priced = items.mapNotNull { it["price"].o?.get("amount").d }
            jo("key" to dest, "name" to s.destination(dest)?.get("name").s, "count" to ts.size,
                "durationMinMinutes" to ts.mapNotNull { it["durationMinutes"].i }.minOrNull(),
                "durationMaxMinutes" to ts.mapNotNull { it["durationMinutes"].i }.maxOrNull(),
                "fromPrice" to priced.minOrNull(), "pricedCount" to priced.size,
                "imageUrl" to s.destination(dest)?.get("image").s?.let { "media:$it" }, "tours" to items)
        }
        val (here, elsewhere) = if (from == null) metas to emptyList() else metas.partition { (minutes(from, it["key"].s) ?: 999) <= 90 }
        val themes = s.seed["themes"].objs.map { t ->
            t.minus(extra = mapOf("count" to tours.count { p -> t["key"].s in p["themes"].strs }))
        }
        val themeBoats = s.seed["themes"].objs.map { t ->
            jo("theme" to t["key"].s, "heading" to t["name"].s, "cards" to s.seed["boatRoutes"].objs
                .filter { r -> t["key"].s in r["themes"].strs }.map { r ->
                    val sum = routeSummary(r)
                    jo("departure" to s.placeRef(r["departure"].s), "destination" to r["destination"].s,
                        "title" to "${s.placeRef(r["departure"].s)?.get("name").s} → ${s.placeRef(r["destination"].s)?.get("name").s}",
                        "fromPrice" to sum["fromPrice"], "boats" to sum["boatsCount"], "imageUrl" to sum["image"])
                })
        }
        return jo("from" to place, "guided" to of("guided"), "driver" to jo("total" to drivers.size, "metas" to here, "elsewhere" to elsewhere,
            "stopovers" to of("stopover")), "sharedBoats" to of("shared_boat"), "activities" to of("activity"),
            "themes" to themes, "themeBoats" to themeBoats)
    }

    // ---- boats ---------------------------------------------------------------------------------------

    fun routesOf(p: JsonObject) = s.seed["boatRoutes"].objs.filter { r -> r["boats"].objs.any { it["boat"].s == p["slug"].s } }

    private fun priceId(r: JsonObject, p: JsonObject, d: JsonObject) = "${r["departure"].s}.${r["destination"].s}.${p["slug"].s}.${d["key"].s}"

    /** Boat [p]'s route prices from [departure] (from any port when null) as options, each id the route's priceId. */
    fun routeOptions(p: JsonObject, departure: String?): List<JsonObject> = routesOf(p).filter { departure == null || it["departure"].s == departure }
        .flatMap { r -> r["boats"].objs.filter { it["boat"].s == p["slug"].s }.flatMap { it["durations"].objs }.map { d ->
            jo("id" to priceId(r, p, d), "kind" to "route", "title" to s.placeRef(r["destination"].s)?.get("name").s,
                "departurePoint" to s.placeRef(r["departure"].s)?.get("name").s, "durationLabel" to d["label"].s,
                "itinerary" to r["itinerary"].s, "price" to d["price"].d)
        } }

    private fun place(slug: String?) = s.placeRef(slug)?.let { jo("slug" to it["slug"].s, "name" to it["name"].s, "locationSlug" to s.destinationOf(slug)) }

    fun routeSummary(r: JsonObject): JsonObject {
        val prices = r["boats"].objs.flatMap { it["durations"].objs }.mapNotNull { it["price"].d }
        return jo("departure" to place(r["departure"].s), "destinationSlug" to r["destination"].s,
            "destination" to place(r["destination"].s), "fromPrice" to (prices.minOrNull() ?: 0.0), "boatsCount" to r["boats"].arr.size,
            "image" to s.destination(r["destination"].s)?.get("image").s?.let { "media:$it" },
            "webUrl" to "https://site.example/boats/${r["departure"].s}/${r["destination"].s}")
    }

    fun route(dep: String, dest: String) = s.seed["boatRoutes"].objs.firstOrNull { it["departure"].s == dep && it["destination"].s == dest }

    fun routeBoat(r: JsonObject, rb: JsonObject): JsonObject? {
        val p = s.product("boat", rb["boat"].s!!) ?: return null
        val b = p["boat"].o
        val durations = rb["durations"].objs.map { d ->
            jo("key" to d["key"].s, "label" to d["label"].s, "price" to d["price"].d,
                "priceId" to priceId(r, p, d), "productId" to p["id"].s)
        }
        return jo("id" to p["id"].s, "slug" to p["slug"].s, "name" to p["title"].s, "operatorName" to s.operator(p["operator"].s)?.get("name").s,
            "image" to p["image"].s?.let { "media:$it" }, "images" to p["gallery"].strs.map { "media:$it" }, "lengthM" to b?.get("lengthM").d,
            "maxGuests" to p["maxGuests"].i, "speedKnots" to b?.get("speedKnots").d, "locationSlug" to p["destination"].s,
            "model" to b?.get("model").s, "description" to p["description"].s, "fuelIncluded" to (b?.get("fuelIncluded").b ?: false),
            "includedItems" to p["inclusions"], "cancellation" to (r["cancellation"] ?: jo("freeHours" to 48, "feePercent" to 30, "weatherRefund" to true)),
            "durations" to durations, "fromPrice" to (durations.minOfOrNull { it["price"].d!! } ?: 0.0), "itinerary" to r["itinerary"].s,
            "dayPlan" to r["dayPlan"].s, "webUrl" to "https://site.example/boats/${r["departure"].s}/${r["destination"].s}/${p["slug"].s}")
    }

    fun routePage(r: JsonObject): JsonObject {
        val sum = routeSummary(r)
        return jo("departure" to sum["departure"], "destination" to sum["destination"], "destinationSlug" to r["destination"].s,
            "boats" to r["boats"].objs.mapNotNull { routeBoat(r, it) }, "fromPrice" to sum["fromPrice"], "webUrl" to sum["webUrl"])
    }

    fun boats(departure: String?, near: String?): JsonObject {
        val boats = s.products.filter { it["kind"].s == "boat" }
        val ports = boats.flatMap { it["ports"].strs }.distinct()
        val list = if (departure.isNullOrBlank()) boats else boats.filter { departure in it["ports"].strs }
        val nearPorts = near?.let { n -> ports.map { port ->
            val bs = boats.filter { port in it["ports"].strs }
            jo("slug" to port, "name" to s.placeRef(port)?.get("name").s, "shortName" to s.placeRef(port)?.get("shortName").s,
                "minutes" to minutes(n, port), "count" to bs.size, "fromPrice" to bs.mapNotNull { it["priceFrom"].d }.minOrNull())
        }.sortedBy { it["minutes"].i ?: 9999 } }
        return jo("boats" to list.map { card(it) }, "departures" to ports.map { pt -> jo("slug" to pt, "count" to boats.count { pt in it["ports"].strs }) },
            "ports" to nearPorts)
    }

    // ---- rentals ---------------------------------------------------------------------------------------

    fun rentalsNear(kind: String, near: String): JsonObject {
        val nearRef = s.placeRef(near) ?: notFound("place")
        val items = s.products.filter { it["kind"].s == "scooter" && (it["vehicleKind"].s ?: "scooter") == kind }
        fun rentalPlace(slug: String) = jo("slug" to slug, "name" to s.placeRef(slug)?.get("name").s, "short" to s.placeRef(slug)?.get("shortName").s,
            "count" to items.count { it["destination"].s == slug }, "minutes" to minutes(near, slug),
            "ferry" to (s.destination(slug)?.get("island").b ?: false))
        val home = s.destinationOf(near)
        return jo("near" to rentalPlace(home ?: nearRef["slug"].s!!),
            "places" to items.map { it["destination"].s!! }.distinct().map { rentalPlace(it) }.sortedBy { it["minutes"].i ?: 9999 },
            "items" to items.map { p ->
                val dest = p["destination"].s!!
                jo("card" to card(p), "place" to rentalPlace(dest), "serves" to (p["serves"].strs.ifEmpty { listOf(dest) }),
                    "minutes" to minutes(near, dest), "group" to if (dest == home) "here" else "nearby",
                    "ferry" to (s.destination(dest)?.get("island").b == true && dest != home))
            }.sortedBy { it["minutes"].i ?: 9999 })
    }

    // ---- transfers -------------------------------------------------------------------------------------

    fun transferRoute(from: String?, to: String?): JsonObject? = s.seed["transferRoutes"].objs.firstOrNull {
        (it["from"].s == from && it["to"].s == to) || (it["from"].s == to && it["to"].s == from)
    }

    fun routeCard(r: JsonObject) = jo("fromSlug" to r["from"].s, "toSlug" to r["to"].s,
        "fromName" to s.location(r["from"].s)?.get("name").s, "toName" to s.location(r["to"].s)?.get("name").s,
        "priceFrom" to r["sedan"].d, "vehicle" to "sedan", "imageUrl" to s.location(r["to"].s)?.get("image").s?.let { "media:$it" })

    fun requiredVehicle(pax: Int, luggage: String?): String = if (pax > 4 || (luggage == "large" && pax > 3)) "minivan" else "sedan"

    fun night(time: String?): Boolean = time?.take(2)?.toIntOrNull()?.let { it < 6 || it >= 22 } ?: false

    fun pickup(date: String?, time: String?): Instant? =
        date(date)?.let { d -> runCatching { ZonedDateTime.of(d, LocalTime.parse(time ?: "09:00"), ROME).toInstant() }.getOrNull() }

    fun transferPrice(from: String, to: String, pax: Int, luggage: String, time: String, date: String): JsonObject {
        val r = transferRoute(from, to) ?: return jo("priced" to false)
        if (pax !in 1..8) return jo("priced" to false)
        val vehicle = requiredVehicle(pax, luggage)
        val base = r[vehicle].d ?: return jo("priced" to false)
        val night = night(time); val surcharge = if (night) money(base * 0.2) else 0.0
        val total = money(base + surcharge); val deposit = money(total * 0.3)
        val at = pickup(date, time)
        return jo("priced" to true, "vehicle" to vehicle, "vehicleLabel" to if (vehicle == "sedan") "Sedan" else "Minivan",
            "requestedVehicle" to vehicle, "vehicleUpgraded" to false, "base" to base, "surchargeApplied" to night,
            "surchargeAmount" to surcharge, "total" to total, "deposit" to deposit, "balance" to money(total - deposit),
            "withinTenderWindow" to (at != null && at < now().plusSeconds(48 * 3600)))
    }

    /** The transfer operators and their price for a route: route price x operator factor. */
    fun transferOffers(from: String, to: String, pax: Int, luggage: String?, time: String?): List<Pair<JsonObject, JsonObject>> {
        val r = transferRoute(from, to) ?: return emptyList()
        val night = night(time)
        return s.operators.filter { "transfer" in it["serves"].strs }.map { op ->
            op to jo("vehicles" to listOf("sedan", "minivan").mapNotNull { v ->
                val base = r[v].d ?: return@mapNotNull null
                val total = money(base * (op["transferFactor"].d ?: 1.0) * (if (night) 1.2 else 1.0))
                val fits = if (v == "sedan") pax <= 4 && !(luggage == "large" && pax > 3) else pax <= 8
                jo("vehicle" to v, "fits" to fits, "total" to total, "deposit" to money(total * 0.3), "balance" to money(total * 0.7),
                    "car" to op["cars"].o?.get(v), "addons" to jo("stopHour" to 35.0, "secondPickup" to 20.0, "disposalHour" to 45.0, "disposalMinHours" to 2))
            })
        }
    }

    // ---- search --------------------------------------------------------------------------------------

    private fun text(p: JsonObject) = listOfNotNull(p["title"].s, p["subtitle"].s, p["kind"].s, p["description"].s,
        s.destination(p["destination"].s)?.get("name").s, p["destination"].s) + p["keywords"].strs + p["themes"].strs

    private fun matches(hay: List<String>, q: String): Boolean {
        val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        val all = hay.joinToString(" ").lowercase()
        return words.isNotEmpty() && words.all { all.contains(it) }
    }

    fun search(q: String, from: String?): JsonObject {
        val hits = s.products.filter { matches(text(it), q) }
        val dests = s.destinations.filter { matches(listOfNotNull(it["name"].s, it["slug"].s, it["country"].s), q) }
        val locs = s.locations.filter { matches(listOfNotNull(it["name"].s, it["slug"].s) + it["aliases"].strs, q) }
        val grouped = from?.takeIf { it.isNotBlank() }?.let { f ->
            fun placed(p: JsonObject) = jo("card" to card(p), "place" to s.placeRef(p["destination"].s), "minutes" to minutes(f, p["destination"].s))
            val tours = hits.filter { it["kind"].s == "tour" }
            val home = s.destinationOf(f)
            fun items(k: String) = tours.filter { (it["tourKind"].s ?: "activity") == k && it["destination"].s == home }.map { tourItem(it, f) }
            val fromLoc = s.locations.firstOrNull { it["slug"].s == f || it["destination"].s == home }?.get("slug").s
            jo("from" to s.placeRef(f), "place" to (dests.firstOrNull()?.let { s.placeRef(it["slug"].s) } ?: locs.firstOrNull()?.let { s.placeRef(it["slug"].s) }),
                "guided" to items("guided"), "driver" to items("driver"), "stopovers" to items("stopover"), "experiences" to items("activity"),
                "elsewhere" to tours.filter { it["destination"].s != home }.map { tourItem(it, f) },
                "transfers" to locs.mapNotNull { l -> transferRoute(fromLoc, l["slug"].s)?.let { r ->
                    jo("fromSlug" to fromLoc, "toSlug" to l["slug"].s, "fromName" to s.location(fromLoc)?.get("name").s, "toName" to l["name"].s,
                        "priceFrom" to r["sedan"].d, "vehicle" to "sedan", "minutes" to r["minutes"].i) } },
                "boats" to hits.filter { it["kind"].s == "boat" }.map { placed(it) }, "stays" to hits.filter { it["kind"].s == "stay" }.map { placed(it) },
                "rentals" to hits.filter { it["kind"].s == "scooter" }.map { placed(it) }, "services" to hits.filter { it["kind"].s == "service" }.map { placed(it) },
                "others" to emptyList<Any>())
        }
        return jo("query" to q, "destinations" to dests.map { destCard(it) },
            "locations" to locs.map { jo("slug" to it["slug"].s, "name" to it["name"].s) },
            "products" to hits.filter { it["kind"].s != "boat" }.map { card(it) }, "boats" to hits.filter { it["kind"].s == "boat" }.map { card(it) },
            "grouped" to grouped)
    }

    fun destCard(d: JsonObject) = jo("slug" to d["slug"].s, "name" to d["name"].s, "imageUrl" to d["image"].s?.let { "media:$it" }, "country" to d["country"].s)

    fun destination(slug: String, from: String?): JsonObject {
        val d = s.destination(slug) ?: notFound("destination")
        val here = s.products.filter { it["destination"].s == slug }
        fun lane(kind: String, car: Boolean? = null) = here.filter { it["kind"].s == kind &&
            (car == null || (it["vehicleKind"].s == "car") == car) }.map { card(it) }
        val locs = s.locations.filter { it["destination"].s == slug }
        return jo("destination" to jo("slug" to slug, "name" to d["name"].s, "imageUrl" to d["image"].s?.let { "media:$it" },
                "country" to d["country"].s, "description" to d["description"].s),
            "stays" to lane("stay"), "tours" to lane("tour"), "scooters" to lane("scooter", false), "cars" to lane("scooter", true),
            "boats" to s.products.filter { it["kind"].s == "boat" && (it["destination"].s == slug || slug in it["ports"].strs) }.map { card(it) },
            "transfers" to locs.map { jo("slug" to it["slug"].s, "name" to it["name"].s) },
            "transferRoutes" to s.seed["transferRoutes"].objs.filter { r -> locs.any { it["slug"].s == r["to"].s || it["slug"].s == r["from"].s } }.map { routeCard(it) },
            "grouped" to from?.takeIf { it.isNotBlank() }?.let { search(d["name"].s!!, it)["grouped"] })
    }

    fun home(): JsonObject {
        fun kind(k: String) = s.products.filter { it["kind"].s == k }
        return jo("destinations" to s.destinations.map { destCard(it) },
            "popular" to kind("tour").sortedByDescending { it["reviewCount"].i ?: 0 }.take(6).map { card(it) },
            "featuredStays" to kind("stay").map { card(it) },
            "transfers" to s.seed["transferRoutes"].objs.filter { it["featured"].b == true }.map { routeCard(it) },
            "deals" to deals().filter { it["status"].s == "active" }, "generatedAt" to iso(now()),
            "boats" to kind("boat").map { card(it) }, "scooters" to kind("scooter").filter { it["vehicleKind"].s != "car" }.map { card(it) },
            "cars" to kind("scooter").filter { it["vehicleKind"].s == "car" }.map { card(it) }, "services" to kind("service").map { card(it) })
    }

    // ---- checkout drafts -------------------------------------------------------------------------------

    fun draft(item: JsonObject): Draft {
        val type = item["type"].s ?: badRequest("invalid_params")
        return when (type) {
            "transfer" -> transferDraft(item)
            "scooter" -> rentalDraft(item)
            else -> productDraft(type, item)
        }.also { s.drafts[it.id] = it }
    }

    private fun productOf(type: String, item: JsonObject): JsonObject {
        val key = item["productId"].s ?: item["slug"].s ?: badRequest("invalid_params")
        return s.product(type, key) ?: s.product(type, item["slug"].s ?: "") ?: conflict("$type:not_found")
    }

    private fun productDraft(type: String, item: JsonObject): Draft {
        val p = productOf(type, item)
        val day = date(item["date"].s) ?: badRequest("invalid_params")
        val guests = item["guests"].i ?: 1
        if (guests < 1 || (p["maxGuests"].i ?: 99) < guests) badRequest("invalid_params")
        val nights = if (type == "stay") (item["nights"].i ?: item["days"].i ?: 1) else null
        if (type == "stay") { (0 until nights!!).forEach { if (left(p, day.plusDays(it.toLong())) < 1) conflict("unavailable") } }
        else if (left(p, day) < (if (p["priceUnit"].s == "per_person") guests else 1)) conflict("unavailable")
        val unit = dealPrice(p, day) ?: p["priceFrom"].d ?: 0.0
        var total: Double; var payNowUnit: Double? = null; var direct = p["bookingMode"].s == "instant"
        var operatorId = p["operator"].s; var time = p["departureTime"].s
        val rows = mutableListOf<JsonObject>()
        when {
            type == "boat" -> {
                val opt = (p["boat"].o?.get("options").objs + routeOptions(p, null)).firstOrNull { it["id"].s == item["optionId"].s } ?: conflict("boat:not_found")
                total = opt["price"].d!!; rows += jo("kind" to "option", "label" to opt["title"].s, "value" to opt["id"].s)
                if (direct) payNowUnit = money(total * 0.3)
            }
            type == "stay" -> {
                val st = p["stay"].o
                total = unit * nights!! + (st?.get("cleaningFee").d ?: 0.0) + (st?.get("touristTax").d ?: 0.0) * guests * nights
                if (direct) payNowUnit = money(total * 0.3)
            }
            item["experience"] is JsonObject -> {
                val e = item["experience"].o!!
                val o = s.seed["experiences"].o?.get(p["slug"].s!!).objs?.firstOrNull { it["id"].s == e["offerId"].s } ?: conflict("unavailable")
                total = if (e["mode"].s == "private") o["private"].o?.get("tiers").objs?.firstOrNull { guests <= it["maxGuests"].i!! }?.get("price").d
                    ?: conflict("unavailable") else money((o["shared"].o?.get("pricePerPerson").d ?: conflict("unavailable")) * guests)
                time = e["time"].s ?: time; operatorId = o["operator"].s ?: operatorId; direct = o["direct"].b == true
                if (direct) payNowUnit = money(total * 0.2)
                rows += jo("kind" to "offer", "label" to e["mode"].s, "value" to o["id"].s)
            }
            item["offerId"].s != null && s.seed["ncc"].o?.get(p["slug"].s!!) != null -> {
                val ops = s.seed["ncc"].o!![p["slug"].s!!].o!!["departures"].objs.flatMap { it["operators"].objs }
                val op = ops.firstOrNull { o -> o["vehicles"].objs.any { it["offerId"].s == item["offerId"].s } } ?: conflict("unavailable")
                val v = op["vehicles"].objs.first { it["offerId"].s == item["offerId"].s }
                if (v["seats"].i!! < guests) badRequest("invalid_params")
                val extras = (op["extras"].objs + v["extras"].objs).filter { it["id"].s in item["extras"].strs }
                total = v["price"].d!! + extras.sumOf { it["price"].d!! * if (it["unit"].s == "person") guests else 1 }
                operatorId = op["providerId"].s; payNowUnit = v["payNowUnit"].d; direct = payNowUnit != null
                rows += jo("kind" to "offer", "label" to v["vehicle"].s, "value" to v["offerId"].s)
                extras.forEach { rows += jo("kind" to "addon", "label" to it["name"].s, "amount" to it["price"].d) }
            }
            item["offerId"].s != null -> {
                val o = offersOf(p["slug"].s!!).firstOrNull { it["offerId"].s == item["offerId"].s } ?: conflict("unavailable")
                val seats = seatsLeft(p, o, listOf(day))[day.toString()] ?: 0
                if (seats < guests) conflict("unavailable")
                val perPerson = o["priceUnit"].s != "group"
                total = (dealPrice(p, day) ?: o["fromPrice"].d!!) * if (perPerson) guests else 1
                operatorId = o["operator"].s; time = o["departureTime"].s ?: time; direct = o["direct"].b == true
                payNowUnit = o["payNowUnit"].d?.let { it * if (perPerson) guests else 1 }?.takeIf { direct }
                rows += jo("kind" to "offer", "label" to s.operator(o["operator"].s)?.get("name").s, "value" to o["offerId"].s)
            }
            p["groupTiers"].objs.isNotEmpty() ->
                total = p["groupTiers"].objs.firstOrNull { guests <= it["maxGuests"].i!! }?.get("price").d ?: badRequest("invalid_params")
            else -> total = unit * if (p["priceUnit"].s in setOf("per_person", "per_day")) guests else 1
        }
        var transport: JsonObject? = null
        item["transport"].o?.let { t ->
            val fromLoc = t["fromSlug"].s
            val toLoc = s.locations.firstOrNull { it["destination"].s == p["destination"].s }?.get("slug").s
            val r = transferRoute(fromLoc, toLoc) ?: conflict("unavailable")
            val v = requiredVehicle(guests, null)
            val tt = money(r[v].d!! * 2)
            val tNow = money(tt * 0.3)
            transport = jo("mode" to "fixed", "vehicle" to v, "pickupTime" to time?.let { minus(it, r["minutes"].i ?: 0) },
                "travelMinutes" to r["minutes"].i, "total" to tt, "payNow" to tNow, "payLater" to money(tt - tNow),
                "fromSlug" to fromLoc, "fromName" to s.location(fromLoc)?.get("name").s)
            rows += jo("kind" to "transport", "label" to s.location(fromLoc)?.get("name").s, "value" to t["pickupAddress"].s, "amount" to tt)
        }
        total = money(total + (transport?.get("total").d ?: 0.0))
        val payNow = payNowUnit?.let { money(it + (transport?.get("payNow").d ?: 0.0)) }
        return Draft(s.nextId("dr_"), item, type, p, p["title"].s!!, s.destination(p["destination"].s)?.get("name").s, day.toString(),
            nights?.let { day.plusDays(it.toLong()).toString() }, time, guests, total, payNow, payNow?.let { money(total - it) },
            if (payNow != null) "pay" else "request", transport, operatorId, rows)
    }

    private fun minus(time: String, mins: Int): String = runCatching { LocalTime.parse(time).minusMinutes(mins.toLong()).toString() }.getOrDefault(time)

    private fun rentalDraft(item: JsonObject): Draft {
        val p = productOf("scooter", item)
        val r = item["rental"].o ?: badRequest("invalid_params")
        val from = runCatching { Instant.parse(r["pickupAt"].s) }.getOrElse { badRequest("invalid_params") }
        val to = runCatching { Instant.parse(r["returnAt"].s) }.getOrElse { badRequest("invalid_params") }
        if (to <= from || from < now()) badRequest("invalid_params")
        val days = ceil(Duration.between(from, to).toMinutes() / 1440.0).toInt().coerceAtLeast(1)
        val d0 = LocalDateTime.ofInstant(from, ROME).toLocalDate()
        (0 until days).forEach { if (left(p, d0.plusDays(it.toLong())) < 1) conflict("not_bookable:unavailable") }
        var total = (p["priceFrom"].d ?: 0.0) * days
        val rows = mutableListOf(jo("kind" to "rental", "label" to "days", "value" to days.toString()))
        item["delivery"].o?.let { dl ->
            val zone = s.seed["deliveryZones"].o?.get(p["slug"].s!!).objs?.firstOrNull { it["zoneId"].s == dl["zoneId"].s } ?: badRequest("invalid_params")
            val price = when (dl["mode"].s) { "delivery" -> zone["delivery"].d!!; "delivery_return" -> zone["deliveryReturn"].d!!; else -> 0.0 }
            total += price; rows += jo("kind" to "delivery", "label" to zone["name"].s, "value" to dl["address"].s, "amount" to price)
        }
        total = money(total)
        val direct = p["bookingMode"].s == "instant"
        val payNow = if (direct) money(total * 0.3) else null
        val local = LocalDateTime.ofInstant(from, ROME)
        return Draft(s.nextId("dr_"), item, "scooter", p, p["title"].s!!, s.destination(p["destination"].s)?.get("name").s,
            d0.toString(), LocalDateTime.ofInstant(to, ROME).toLocalDate().toString(), local.toLocalTime().toString(), 1,
            total, payNow, payNow?.let { money(total - it) }, if (direct) "pay" else "request", null, p["operator"].s, rows)
    }

    private fun transferDraft(item: JsonObject): Draft {
        val from = item["fromSlug"].s; val to = item["toSlug"].s
        val pax = item["passengers"].i ?: 1
        val offers = transferOffers(from ?: "", to ?: "", pax, item["luggage"].s, item["time"].s)
        if (offers.isEmpty() || date(item["date"].s) == null) badRequest("invalid_params")
        val (op, veh) = offers.firstOrNull { it.first["id"].s == item["providerId"].s } ?: offers.first()
        val v = veh["vehicles"].objs.firstOrNull { it["vehicle"].s == item["vehicle"].s } ?: badRequest("invalid_params")
        if (v["fits"].b != true) badRequest("invalid_params")
        var total = v["total"].d!!
        val rows = mutableListOf<JsonObject>()
        item["addons"].o?.forEach { (k, value) -> val n = value.d ?: value.i?.toDouble() ?: 0.0
            val price = when (k) { "stopHours", "stop" -> 35.0 * n; "secondPickup" -> 20.0; "disposalHours" -> 45.0 * n; else -> 0.0 }
            if (price > 0) { total += price; rows += jo("kind" to "addon", "label" to k, "value" to n.toString(), "amount" to price) } }
        item["return"].o?.let { total += v["total"].d!!; rows += jo("kind" to "return", "label" to it["date"].s, "value" to it["time"].s, "amount" to v["total"].d) }
        item["guides"].objs.forEach { g -> s.product(null, g["slug"].s ?: "")?.let { gp -> val gpPrice = gp["priceFrom"].d ?: 0.0
            total += gpPrice; rows += jo("kind" to "guide", "label" to gp["title"].s, "value" to g["language"].s, "amount" to gpPrice) } }
        total = money(total)
        val deposit = money(total * 0.3)
        return Draft(s.nextId("dr_"), item, "transfer", null, "${s.location(from)?.get("name").s} → ${s.location(to)?.get("name").s}",
            s.location(to)?.get("name").s, item["date"].s, item["return"].o?.get("date").s, item["time"].s, pax, total, deposit,
            money(total - deposit), "instant", null, op["id"].s, rows)
    }
}

fun catalogueRoutes(r: Router, s: Store) {
    val c = Catalogue(s).also { s.catalogue = it }
    val pre = "api/traveler-app"
    r.get("$pre/home") { c.home() }
    r.get("$pre/deals") { jo("deals" to c.deals()) }
    r.get("$pre/search") { call -> c.search(call.q("q").orEmpty(), call.q("from")) }
    r.get("$pre/transfer-locations") {
        jo("locations" to s.locations.map { it.minus("destination", "departure", "image") },
            "places" to s.locations.filter { it["departure"].b == true }.map { it.minus("destination", "departure", "image") })
    }
    r.get("$pre/transfer-price") { call ->
        c.transferPrice(call.q("from") ?: badRequest("invalid_params"), call.q("to") ?: badRequest("invalid_params"),
            call.qInt("pax") ?: 1, call.q("luggage") ?: "cabin", call.q("time") ?: "09:00", call.q("date") ?: today().toString())
    }
    r.get("$pre/product/{kind}/{slug}") { call ->
        c.detail(s.product(call.p("kind"), call.p("slug")) ?: notFound("product"), call.q("near")?.takeIf { it.isNotBlank() }, call.q("departure"))
    }
    r.get("$pre/availability/{kind}/{id}") { call -> c.availability(call.p("kind"), call.p("id"), call.q("month") ?: badRequest("invalid_params")) }
    r.get("$pre/tour-offers/{slug}") { call -> c.tourOffers(call.p("slug"), call.q("date"), call.qInt("guests") ?: 1) }
    r.get("$pre/rental-delivery-options/{productId}") { call ->
        val p = s.product("scooter", call.p("productId")) ?: notFound("product")
        jo("options" to s.seed["deliveryZones"].o?.get(p["slug"].s!!).objs)
    }
    r.get("$pre/destination/{slug}") { call -> c.destination(call.p("slug"), call.q("from")) }
    r.get("$pre/experience-availability/{tourId}") { call -> c.experienceAvailability(call.p("tourId"), call.q("month")) }
    r.get("$pre/boats") { call -> c.boats(call.q("departure"), call.q("near")) }
    r.get("$pre/boat-routes/{departure}") { call ->
        jo("routes" to s.seed["boatRoutes"].objs.filter { it["departure"].s == call.p("departure") }.map { c.routeSummary(it) })
    }
    r.get("$pre/boat-route/{departure}/{destination}") { call ->
        c.routePage(c.route(call.p("departure"), call.p("destination")) ?: notFound("route"))
    }
    r.get("$pre/boat-route-boat/{departure}/{destination}/{boat}") { call ->
        val route = c.route(call.p("departure"), call.p("destination")) ?: notFound("route")
        val rb = route["boats"].objs.firstOrNull { it["boat"].s == call.p("boat") || s.product("boat", call.p("boat"))?.get("slug").s == it["boat"].s }
            ?: notFound("boat")
        jo("page" to c.routePage(route), "boat" to c.routeBoat(route, rb))
    }
    r.get("$pre/content") { call ->
        val all = s.seed["content"].o!!
        val loc = call.locale.takeIf { all.containsKey(it) } ?: "en"
        all[loc].o!!.minus("locale", extra = mapOf("locale" to loc))
    }
    r.get("$pre/config") { s.config }
    r.get("$pre/legal-document/{doc}") { call ->
        val docs = s.seed["legal"].objs.filter { it["doc"].s == call.p("doc") }
        docs.firstOrNull { it["locale"].s == call.locale } ?: docs.firstOrNull { it["locale"].s == "en" } ?: notFound("document")
    }
    r.post("$pre/create-checkout-draft") { call ->
        val d = c.draft(call.body)
        jo("draftId" to d.id, "total" to d.total, "payNow" to d.payNow, "payLater" to d.payLater, "mode" to d.mode, "transport" to d.transport)
    }
    r.get("$pre/near") { call ->
        val lat = call.q("lat")?.toDoubleOrNull(); val lng = call.q("lng")?.toDoubleOrNull()
        if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) badRequest("invalid_params")
        jo("place" to c.nearest(lat, lng)?.let { s.placeRef(it["slug"].s) })
    }
    r.get("$pre/tours-grouped") { call -> c.toursGrouped(call.q("from")?.takeIf { it.isNotBlank() }) }
    r.get("$pre/tour-transport/{slug}") { call -> tourTransport(s, c, call) }
    r.get("$pre/rentals-near/{kind}") { call -> c.rentalsNear(call.p("kind"), call.q("near") ?: badRequest("invalid_params")) }
}

/** Transport to a tour's meeting place from the traveller's place, priced from the transfer routes. */
private fun tourTransport(s: Store, c: Catalogue, call: Call): JsonObject {
    val p = s.product("tour", call.p("slug")) ?: notFound("tour")
    val guests = call.qInt("guests") ?: 1
    val toLoc = s.locations.firstOrNull { it["destination"].s == p["destination"].s }?.get("slug").s
    val departures = s.locations.filter { l -> c.transferRoute(l["slug"].s, toLoc) != null }
    val from = call.q("from")?.let { f -> s.locations.firstOrNull { it["slug"].s == f } ?: s.locations.firstOrNull { it["destination"].s == s.destinationOf(f) } }
    val route = from?.let { c.transferRoute(it["slug"].s, toLoc) }
    val base = jo("meta" to p["destination"].s, "metaName" to s.destination(p["destination"].s)?.get("name").s,
        "startTime" to p["departureTime"].s, "departures" to departures.map { jo("slug" to it["slug"].s, "name" to it["name"].s) },
        "guests" to guests, "engine" to "listino")
    if (route == null) return JsonObject(base + jo("available" to false, "from" to from?.let { jo("slug" to it["slug"].s, "name" to it["name"].s) }))
    val offers = c.transferOffers(from["slug"].s!!, toLoc!!, guests, null, p["departureTime"].s)
    val ops = offers.mapNotNull { (op, v) ->
        val fit = v["vehicles"].objs.filter { it["fits"].b == true }.minByOrNull { it["total"].d!! } ?: return@mapNotNull null
        val total = money(fit["total"].d!! * 2)
        jo("providerId" to op["id"].s, "name" to op["name"].s, "rating" to op["rating"].d, "reviewCount" to op["reviewCount"].i,
            "vehicle" to fit["vehicle"].s, "total" to total, "payNow" to money(total * 0.3), "payLater" to money(total * 0.7),
            "direct" to (op["directBookable"].b == true))
    }.sortedBy { it["total"].d }
    val chosen = ops.firstOrNull { it["providerId"].s == call.q("operatorId") } ?: ops.firstOrNull()
    val start = call.q("time") ?: p["departureTime"].s
    val mins = route["minutes"].i ?: 0
    val quote = chosen?.let { o ->
        jo("mode" to "fixed", "vehicle" to o["vehicle"].s, "pickupTime" to start?.let { runCatching { LocalTime.parse(it).minusMinutes(mins.toLong() + 15).toString() }.getOrNull() },
            "returnTime" to start?.let { t -> runCatching { LocalTime.parse(t).plusMinutes((p["durationMinutes"].i ?: 240).toLong()).toString() }.getOrNull() },
            "travelMinutes" to mins, "total" to o["total"].d, "payNow" to o["payNow"].d, "payLater" to o["payLater"].d,
            "indicativeTotal" to o["total"].d, "providerId" to o["providerId"].s)
    } ?: jo("mode" to "request")
    val visit = p["visitPrice"].d?.let { val t = money(it * guests); jo("total" to t, "payNow" to money(t * 0.2), "payLater" to money(t * 0.8)) }
    return JsonObject(base + jo("available" to true, "from" to jo("slug" to from["slug"].s, "name" to from["name"].s),
        "quote" to quote, "visit" to visit, "operators" to ops))
}
