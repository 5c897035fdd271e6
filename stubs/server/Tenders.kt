/*
 * STAND-IN backend, transfer side: route facts, addons and operators, transfer checkout, and
 * tenders (transfer and vertical): the seed operators answer with offers priced from the seed,
 * which the traveller (signed in, or a guest holding a guest token) can accept, edit, cancel and
 * relaunch. Operator profiles and click tracking live here too.
 */
package stubs.server

import kotlinx.serialization.json.*
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime

fun tenderRoutes(r: Router, s: Store) {
    val pre = "api/traveler-app"
    val c = s.catalogue

    r.get("$pre/transfer-facts") { call ->
        val route = c.transferRoute(call.q("from"), call.q("to")) ?: return@get jo()
        jo("km" to route["km"].d, "durationMin" to route["minutes"].d)
    }

    r.get("$pre/transfer-addons") { call ->
        val to = call.q("to"); val dest = s.destinationOf(to)
        val stops = s.seed["transferStops"].objs.filter { st -> st["routes"].strs.isEmpty() ||
            st["routes"].strs.any { it == "${call.q("from")}|$to" || it == "$to|${call.q("from")}" } }.map { st ->
            val g = st["guide"].s?.let { s.product(null, it) }
            jo("key" to st["key"].s, "name" to st["name"].s, "subtitle" to st["subtitle"].s, "guide" to g?.let {
                jo("slug" to it["slug"].s, "name" to it["title"].s, "description" to it["subtitle"].s, "price" to it["priceFrom"].d,
                    "unit" to "group", "languages" to it["languages"]) })
        }
        jo("stops" to stops, "durations" to listOf(30, 60, 120, 180),
            "tours" to s.products.filter { it["kind"].s == "tour" && it["destination"].s == dest }.map { p ->
                jo("slug" to p["slug"].s, "title" to p["title"].s, "fromPrice" to p["priceFrom"].d, "operators" to c.offersOf(p["slug"].s!!).size) },
            "secondPickup" to true, "disposal" to jo("minHours" to 2, "maxHours" to 10))
    }

    r.get("$pre/transfer-operators") { call ->
        val from = call.q("from") ?: badRequest("invalid_params"); val to = call.q("to") ?: badRequest("invalid_params")
        val pax = call.qInt("pax") ?: 1; val luggage = call.q("luggage") ?: "cabin"
        val time = call.q("time"); val at = c.pickup(call.q("date"), time) ?: badRequest("invalid_params")
        val hours = (at.epochSecond - now().epochSecond) / 3600.0
        val night = c.night(time)
        val ops = c.transferOffers(from, to, pax, luggage, time).map { (op, v) ->
            val lead = op["directLeadHours"].i ?: 24
            jo("providerId" to op["id"].s, "name" to op["name"].s, "avatarUrl" to op["avatar"].s?.let { "media:$it" },
                "isPrimary" to (op["primary"].b ?: false), "rating" to op["rating"].d, "reviewCount" to (op["reviewCount"].i ?: 0),
                "directBookable" to (op["directBookable"].b == true && hours >= lead), "directLeadHours" to lead,
                "freeCancellationHours" to (op["freeCancellationHours"].i ?: 48), "vehicles" to v["vehicles"],
                "freeCancellation7Days" to op["freeCancellation7Days"].b)
        }
        jo("requiredVehicle" to c.requiredVehicle(pax, luggage), "night" to night, "nightPercent" to if (night) 20 else 0,
            "pickupIso" to isoRome(date(call.q("date"))!!, time), "tenderOnly" to (hours < 24), "tooClose" to (hours < 3),
            "operators" to ops, "freeCancellation7DaysForAll" to false,
            "tenderWhatsApp" to jo("text" to "Hi, I'd like a transfer from ${s.location(from)?.get("name").s} to ${s.location(to)?.get("name").s}", "leadDays" to 2))
    }

    r.post("$pre/transfer-checkout-intent") { call ->
        val u = call.user
        checkTerms(s, call.str("termsVersion"))
        val d = s.drafts[call.need("draftId")]?.takeIf { it.kind == "transfer" } ?: notFound("draft")
        val phone = call.need("phone").replace(" ", "")
        if (!Regex("^\\+\\d{7,17}$").matches(phone)) badRequest("invalid_phone")
        s.drafts.remove(d.id)
        val b = bookingFromDraft(s, d, u, call.need("firstName"), call.need("lastName"), phone)
        b.pickupAddress = call.str("pickupAddress"); b.dropoffAddress = call.str("dropoffAddress")
        b.flightNumber = call.str("flightNumber")?.takeIf { it.isNotBlank() }
        b.addons = d.rows + listOfNotNull(if (call.body["childSeat"].b == true) jo("kind" to "child_seat", "label" to "Child seat") else null)
        b.details = call.body["details"].o?.map { (k, v) -> jo("kind" to k, "label" to k, "value" to (v.s ?: v.toString())) }.orEmpty()
        val p = s.newPayment("deposit", d.payNow ?: d.total, b.ref)
        jo("booking" to jo("ref" to b.ref), "payment" to s.paymentSetup(p))
    }

    r.post("$pre/track-click") { call -> s.clicks += call.body; jo() }

    r.post("$pre/start-transfer-tender") { call ->
        val u = if (call.guestToken == null) call.userOrNull else null
        val b = call.body
        checkTerms(s, b["termsVersion"].s)
        val from = b["from"].s; val to = b["to"].s
        val at = c.pickup(b["date"].s, b["time"].s)
        if (c.transferRoute(from, to) == null || at == null || at < now() || (b["pax"].i ?: 0) !in 1..8) badRequest("invalid_params")
        if (!Regex("^\\+\\d{7,17}$").matches(b["phone"].s?.replace(" ", "") ?: "")) badRequest("invalid_phone")
        val guest = if (u == null) call.guestToken ?: token(16) else null
        s.tenders.values.firstOrNull { t -> t.kind == "transfer" && t.status in OPEN && t.ownerId == u?.id && t.guestToken == guest &&
            listOf("from", "to", "date", "time").all { t.body[it].s == b[it].s } }?.let {
            return@post jo("jobId" to it.jobId, "ref" to it.ref, "reused" to true, "guestToken" to guest)
        }
        val t = Tender(s.nextId("job_"), "transfer", b, u?.id, guest)
        s.tenders[t.jobId] = t
        collectOffers(s, t)
        jo("jobId" to t.jobId, "reused" to false, "guestToken" to guest)
    }

    r.post("$pre/start-vertical-tender") { call ->
        val u = call.user
        val b = call.body
        val kind = b["kind"].s ?: badRequest("invalid_params")
        val item = b["item"].o ?: badRequest("invalid_params")
        val day = date(item["date"].s) ?: item["rental"].o?.get("pickupAt").s?.let { date(it) } ?: badRequest("invalid_params")
        if (day <= today()) conflict("vertical:too_close")
        val draft = try { c.draft(item) } catch (f: ApiFail) {
            if (f.status == 409) conflict("vertical_gone:${f.code}") else throw f
        }
        val p = draft.product ?: badRequest("invalid_params")
        val ops = (listOfNotNull(p["operator"].s) + s.operators.filter { kind in it["serves"].strs }.mapNotNull { it["id"].s }).distinct()
        if (ops.isEmpty()) conflict("vertical:no_operators")
        val t = Tender(s.nextId("job_"), kind, b.minus(extra = mapOf("draftId" to draft.id, "total" to draft.total)), u.id, null)
        s.tenders[t.jobId] = t
        collectOffers(s, t)
        jo("jobId" to t.jobId, "reused" to false)
    }

    r.get("$pre/tender-view/{jobId}") { call -> tenderView(s, tenderFor(s, call)) }

    r.post("$pre/accept-tender-offer/{jobId}") { call ->
        val t = tenderFor(s, call)
        expire(t)
        if (t.status == "expired" || t.status == "cancelled_by_you") conflict("expired")
        if (t.status == "confirmed") conflict("already_paid")
        val o = t.offers.firstOrNull { it.offerId == call.str("offerId") && !it.cancelled } ?: notFound("offer")
        val token = call.body["priceToken"].d
        if (token == null || Math.abs(token - o.priceToken) > 0.001) return@post jo("outcome" to "repriced", "newTotal" to o.total)
        val ref = t.ref ?: run {
            val (date, time) = pickupOf(s, t)
            val d = t.body["draftId"].s?.let { s.drafts[it] }
            val b = Booking(s.nextRef(), if (t.kind == "transfer") "transfer" else t.kind.let { if (it == "rental") "scooter" else it },
                routeTitle(s, t), s.location(t.body["to"].s)?.get("name").s ?: d?.place,
                date, null, time, t.body["pax"].i ?: t.body["item"].o?.get("guests").i,
                o.total, o.deposit, "awaiting_deposit")
            b.ownerId = t.ownerId; b.email = t.body["email"].s ?: t.ownerId?.let { s.auth.users[it]?.email }
            b.phone = t.body["phone"].s ?: t.body["guestPhone"].s; b.firstName = t.body["name"].s ?: t.body["guestName"].s
            b.operatorId = o.operatorId; b.tenderJobId = t.jobId; b.vehicle = o.vehicleType; b.rentalKind = d?.product?.get("vehicleKind").s
            b.fromSlug = t.body["from"].s; b.toSlug = t.body["to"].s; b.pickupAddress = t.body["pickupAddress"].s
            b.flightNumber = t.body["flightNumber"].s
            s.bookings[b.ref] = b; t.ref = b.ref; b.ref
        }
        val p = s.newPayment("deposit", o.deposit, ref).also { it.tenderJobId = t.jobId; it.guestToken = t.guestToken }
        t.paymentId = p.id; t.acceptedOfferId = o.offerId; t.status = "awaiting_payment"
        jo("outcome" to "awaiting_payment", "payment" to s.paymentSetup(p), "paymentDeadline" to iso(p.expiresAt))
    }

    r.get("$pre/tender-stripe-intent/{paymentId}") { call ->
        val p = tenderPayment(s, call)
        if (p.status == "succeeded") conflict("already_paid")
        jo("clientSecret" to p.clientSecret)
    }
    r.get("$pre/tender-payment-status/{paymentId}") { call -> s.paymentStatus(tenderPayment(s, call)) }

    r.post("$pre/edit-tender/{jobId}") { call ->
        val t = tenderFor(s, call)
        expire(t)
        if (t.status !in OPEN) conflict("too_late")
        if (t.editsLeft <= 0) conflict("no_edits_left")
        val changes = call.body
        if (changes.isEmpty()) badRequest("invalid_params")
        val merged = t.body.minus(*changes.keys.toTypedArray(), extra = changes)
        if (t.kind == "transfer") {
            val at = c.pickup(merged["date"].s, merged["time"].s)
            if (at == null || at < now() || (merged["pax"].i ?: 0) !in 1..8) badRequest("invalid_params")
        }
        t.body = merged; t.editsLeft--
        val cancelled = t.offers.count { !it.cancelled }
        t.offers.forEach { it.cancelled = true }
        collectOffers(s, t)
        jo("ok" to true, "editsLeft" to t.editsLeft, "offersCancelled" to cancelled)
    }

    r.post("$pre/cancel-tender/{jobId}") { call ->
        val t = tenderFor(s, call)
        if (t.status == "confirmed") conflict("too_late")
        t.status = "cancelled_by_you"; t.cancelReason = listOfNotNull(call.str("reason"), call.str("note")).joinToString(": ")
        t.ref?.let { s.bookings[it] }?.takeIf { it.paid == 0.0 }?.let { it.status = "cancelled" }
        jo()
    }

    r.post("$pre/relaunch-tender/{jobId}") { call ->
        val u = call.user
        val t = s.tenders[call.p("jobId")]?.takeIf { it.ownerId == u.id } ?: notFound("tender")
        expire(t)
        if (t.status !in setOf("expired", "cancelled_by_you", "no_offers_yet")) conflict("too_late")
        t.relaunchedAs?.let { return@post jo("jobId" to it) }
        val n = Tender(s.nextId("job_"), t.kind, t.body, u.id, null)
        collectOffers(s, n)
        s.tenders[n.jobId] = n; t.relaunchedAs = n.jobId
        jo("jobId" to n.jobId, "reused" to false)
    }

    r.get("$pre/operator-profile/{slug}") { call ->
        val op = s.operator(call.p("slug")) ?: notFound("operator")
        val stored = s.reviews.filter { it["operatorId"].s == op["id"].s }.map {
            jo("author" to it["author"].s, "rating" to it["rating"].i, "text" to it["comment"].s, "date" to it["date"].s) }
        jo("slug" to op["slug"].s, "name" to op["name"].s, "avatarUrl" to op["avatar"].s?.let { "media:$it" }, "rating" to op["rating"].d,
            "reviewCount" to (op["reviewCount"].i ?: 0) + stored.size, "tripsCount" to op["tripsCount"].i,
            "memberSinceYear" to op["memberSinceYear"].i, "reviews" to stored + op["reviews"].objs,
            "vehicles" to op["vehicles"].objs.map { v -> v.minus("cover", extra = mapOf("coverUrl" to v["cover"].s?.let { "media:$it" })) })
    }
}

private val OPEN = setOf("collecting", "offers", "no_offers_yet")

private fun checkTerms(s: Store, version: String?) {
    val want = s.seed["content"].o!!["en"].o!!["legal"].o!!["transferTermsVersion"].s!!
    if (version != want) conflict("terms_required:$want")
}

private fun routeTitle(s: Store, t: Tender): String = if (t.kind == "transfer")
    "${s.location(t.body["from"].s)?.get("name").s} → ${s.location(t.body["to"].s)?.get("name").s}"
else t.body["item"].o?.let { s.product(null, it["productId"].s ?: it["slug"].s ?: "")?.get("title").s } ?: t.kind

/** The seed operators answer: one offer each, priced from the route (or the item's draft). */
fun collectOffers(s: Store, t: Tender) {
    val c = s.catalogue
    t.windowEndsAt = now().plusSeconds(15 * 60)
    if (t.kind == "transfer") {
        val pax = t.body["pax"].i ?: 1
        c.transferOffers(t.body["from"].s!!, t.body["to"].s!!, pax, t.body["luggage"].s, t.body["time"].s).forEach { (op, v) ->
            val veh = v["vehicles"].objs.filter { it["fits"].b == true }
                .firstOrNull { it["vehicle"].s == t.body["vehicle"].s } ?: v["vehicles"].objs.firstOrNull { it["fits"].b == true } ?: return@forEach
            t.offers += Offer(s.nextId("of_"), op["id"].s!!, veh["total"].d!!, veh["vehicle"].s!!, op["cars"].o?.get(veh["vehicle"].s!!).o?.get("name").s)
        }
    } else {
        val p = t.body["item"].o?.let { s.product(null, it["productId"].s ?: it["slug"].s ?: "") }
        val total = t.body["total"].d ?: p?.get("priceFrom").d ?: 0.0
        (listOfNotNull(p?.get("operator").s) + s.operators.filter { t.kind in it["serves"].strs }.mapNotNull { it["id"].s }).distinct().forEach { op ->
            val factor = s.operator(op)?.get("transferFactor").d ?: 1.0
            t.offers += Offer(s.nextId("of_"), op, money(total * factor), t.kind, p?.get("title").s)
        }
    }
    t.status = if (t.offers.any { !it.cancelled }) "offers" else "no_offers_yet"
}

private fun expire(t: Tender) {
    if (t.status in OPEN && now() > t.windowEndsAt && t.acceptedOfferId == null) t.status = "expired"
}

private fun tenderFor(s: Store, c: Call): Tender {
    val t = s.tenders[c.p("jobId")] ?: notFound("tender")
    val g = c.guestToken
    if (g != null) { if (t.guestToken != g) badRequest("invalid_guest") }
    else if (t.ownerId != c.user.id) notFound("tender")
    return t
}

fun guestTender(s: Store, c: Call): Tender {
    val t = s.tenders[c.p("jobId")] ?: notFound("tender")
    if (c.guestToken == null || t.guestToken != c.guestToken) badRequest("invalid_guest")
    return t
}

private fun tenderPayment(s: Store, c: Call): Payment {
    val p = s.payments[c.p("paymentId")] ?: notFound("payment")
    val g = c.guestToken
    if (g != null) { if (p.guestToken != g) badRequest("invalid_guest") }
    else if (p.ref?.let { s.bookings[it]?.ownerId } != c.user.id) notFound("payment")
    return p
}

/** The tender's pickup day and time: a rental names its pickup instant; other items a date (and a product's departure time). */
fun pickupOf(s: Store, t: Tender): Pair<String?, String?> {
    val b = t.body; val item = b["item"].o
    val p = item?.let { s.product(null, it["productId"].s ?: it["slug"].s ?: "") }
    val pickup = item?.get("rental").o?.get("pickupAt").s?.let { runCatching { LocalDateTime.ofInstant(Instant.parse(it), ROME) }.getOrNull() }
    return (b["date"].s ?: item?.get("date").s ?: pickup?.toLocalDate()?.toString()) to
        (b["time"].s ?: pickup?.toLocalTime()?.toString() ?: p?.get("departureTime").s)
}

fun tenderView(s: Store, t: Tender): JsonObject {
    expire(t)
    val b = t.body; val item = b["item"].o
    val p = item?.let { s.product(null, it["productId"].s ?: it["slug"].s ?: "") }
    val (date, time) = pickupOf(s, t)
    val live = t.status in OPEN
    return jo("jobId" to t.jobId, "ref" to t.ref, "status" to t.status, "serverNow" to iso(now()), "windowEndsAt" to iso(t.windowEndsAt),
        "paymentDeadline" to t.paymentId?.let { s.payments[it]?.expiresAt }?.let { iso(it) },
        "canRelaunch" to (t.status in setOf("expired", "cancelled_by_you", "no_offers_yet") && t.relaunchedAs == null && t.ownerId != null),
        "route" to jo("fromName" to (s.location(b["from"].s)?.get("name").s ?: p?.get("title").s ?: ""),
            "toName" to (s.location(b["to"].s)?.get("name").s ?: s.destination(p?.get("destination").s)?.get("name").s ?: ""),
            "pickupIso" to (date(date)?.let { isoRome(it, time) } ?: iso(t.createdAt)), "pax" to (b["pax"].i ?: item?.get("guests").i ?: 1),
            "luggage" to b["luggage"].s, "vehicleType" to (b["vehicle"].s ?: t.kind), "luggageKind" to b["luggage"].s,
            "fromSlug" to b["from"].s, "toSlug" to b["to"].s, "pickupAddress" to b["pickupAddress"].s, "dropoffAddress" to b["dropoffAddress"].s,
            "date" to date, "time" to time, "kind" to t.kind),
        "offers" to t.offers.filter { !it.cancelled && (live || it.offerId == t.acceptedOfferId) }.map { o ->
            val op = s.operator(o.operatorId)
            jo("offerId" to o.offerId, "operatorName" to op?.get("name").s, "rating" to op?.get("rating").d,
                "reviewCount" to (op?.get("reviewCount").i ?: 0), "vehicleType" to o.vehicleType, "vehicleName" to o.vehicleName,
                "total" to o.total, "deposit" to o.deposit, "balance" to money(o.total - o.deposit), "fitsLuggage" to true,
                "priceToken" to o.priceToken, "vehiclePhotoUrl" to op?.get("cars").o?.get(o.vehicleType).o?.get("image").s?.let { "media:$it" },
                "operatorProfile" to jo("slug" to op?.get("slug").s, "rating" to op?.get("rating").d, "reviewCount" to (op?.get("reviewCount").i ?: 0),
                    "newOnSelviTro" to ((op?.get("reviewCount").i ?: 0) == 0)))
        },
        "actions" to jo("canEdit" to (live && t.editsLeft > 0), "editsLeft" to t.editsLeft, "canCancel" to (t.status != "confirmed" && t.status != "cancelled_by_you")),
        "kind" to t.kind, "jobKind" to t.kind)
}
