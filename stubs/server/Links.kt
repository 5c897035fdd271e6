/*
 * STAND-IN backend, link side (LinksClient): short links, pay links for transfer requests and
 * group orders, group dispatch offers, balances, listed bookings, last-minute forms, public
 * tracking, and reviews (stored and read back). Requests come from the seed or from listed books.
 */
package stubs.server

import kotlinx.serialization.json.*
import java.time.LocalTime

fun linkRoutes(r: Router, s: Store) {
    val pre = "api/traveler-app"

    r.get("$pre/links/{code}") { c -> jo("target" to (s.seed["links"].o?.get(c.p("code")).s ?: notFound("link"))) }

    r.post("$pre/links/pay/{requestId}") { c -> payStep(s, request(s, c.p("requestId"))) }

    r.get("$pre/links/pay/g/{groupId}") { c -> groupOrder(s, c.p("groupId")) }
    r.post("$pre/links/pay/g/{groupId}") { c ->
        val g = groupOrder(s, c.p("groupId"))
        if (g["state"].s == "paid") conflict("already_paid")
        if (g["state"].s == "expired") conflict("expired")
        linkPayment(s, "deposit", g["deposit"].d!!, g["ref"].s) { it.groupId = c.p("groupId") }
    }

    r.get("$pre/links/dispatch-pay/g/{groupId}") { c -> groupOffer(s, c.p("groupId"), c.q("offer"), c.q("operator")) }
    r.post("$pre/links/dispatch-pay/g/{groupId}") { c ->
        val offer = groupOffer(s, c.p("groupId"), c.str("offerId"), c.str("operatorId"))
        if (offer["state"].s == "paid") return@post jo("outcome" to "confirmed", "paymentGroupId" to c.p("groupId"))
        if (offer["state"].s != "open") conflict("expired")
        val total = offer["total"].d!!
        val token = c.body["priceToken"].d
        if (token != null && Math.abs(token - total) > 0.001) return@post jo("outcome" to "repriced", "newTotal" to total)
        val legs = s.requests.values.filter { it["groupId"].s == c.p("groupId") }
        val factor = total / legs.sumOf { it["total"].d ?: 0.0 }
        legs.forEach { l -> s.requests[l["requestId"].s!!] = l.minus("total", "deposit", "operator",
            extra = mapOf("total" to money(l["total"].d!! * factor), "deposit" to money(l["total"].d!! * factor * 0.3), "operator" to c.str("operatorId"))) }
        jo("outcome" to "accepted", "paymentGroupId" to c.p("groupId"), "requestId" to legs.firstOrNull()?.get("requestId").s, "newTotal" to total)
    }

    r.get("$pre/links/pay/saldo/{requestId}") { c ->
        val q = request(s, c.p("requestId"))
        val bal = money((q["total"].d ?: 0.0) - (q["paid"].d ?: 0.0))
        val state = when {
            q["state"].s == "expired" || (date(q["date"].s) ?: today()) < today() -> "expired"
            (q["paid"].d ?: 0.0) <= 0.0 -> "none"
            bal <= 0.0 -> "paid"
            else -> "open"
        }
        jo("requestId" to q["requestId"].s, "ref" to q["ref"].s, "state" to state, "amount" to bal, "fromName" to name(s, q["from"].s),
            "toName" to name(s, q["to"].s), "date" to q["date"].s, "time" to q["time"].s)
    }
    r.post("$pre/links/pay/saldo/{requestId}") { c ->
        val q = request(s, c.p("requestId"))
        val bal = money((q["total"].d ?: 0.0) - (q["paid"].d ?: 0.0))
        if (bal <= 0.0) conflict("no_balance")
        if ((date(q["date"].s) ?: today()) < today()) conflict("too_late")
        if (s.payments.values.any { it.requestId == q["requestId"].s && it.status == "processing" }) conflict("payment_processing")
        linkPayment(s, "balance", bal, q["ref"].s) { it.requestId = q["requestId"].s }
    }

    r.post("$pre/links/pay/book") { c ->
        val params = c.need("query").trimStart('?').split('&').associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
        val from = params["from"]; val to = params["to"]; val pax = params["pax"]?.toIntOrNull() ?: 1
        val quote = s.catalogue.transferPrice(from ?: "", to ?: "", pax, params["luggage"] ?: "cabin", params["time"] ?: "09:00", params["date"] ?: "")
        if (quote["priced"].b != true || date(params["date"])?.let { it >= today() } != true) badRequest("invalid_params")
        val id = s.nextId("req_")
        s.requests[id] = jo("requestId" to id, "state" to "open", "from" to from, "to" to to, "date" to params["date"], "time" to (params["time"] ?: "09:00"),
            "vehicle" to quote["vehicle"].s, "pax" to pax, "total" to quote["total"].d, "deposit" to quote["deposit"].d, "needsEmail" to (c.bearer == null))
        jo("requestId" to id)
    }

    r.post("$pre/links/dispatch-pay/{jobId}") { c ->
        val t = s.tenders[c.p("jobId")] ?: notFound("job")
        if (t.status == "expired" || t.status == "cancelled_by_you") conflict("expired")
        if (t.status == "confirmed") return@post jo("outcome" to "confirmed", "requestId" to t.jobId)
        val o = t.offers.firstOrNull { it.offerId == c.str("offerId") && !it.cancelled } ?: t.offers.firstOrNull { !it.cancelled } ?: notFound("offer")
        val token = c.body["priceToken"].d
        if (token != null && Math.abs(token - o.priceToken) > 0.001) return@post jo("outcome" to "repriced", "newTotal" to o.total)
        val guest = t.guestToken ?: token(16)
        val p = s.newPayment("deposit", o.deposit, t.ref).also { it.tenderJobId = t.jobId; it.guestToken = guest }
        t.acceptedOfferId = o.offerId; t.paymentId = p.id; t.status = "awaiting_payment"
        jo("outcome" to "awaiting_payment", "payment" to s.paymentSetup(p), "paymentDeadline" to iso(p.expiresAt), "requestId" to t.jobId, "guestToken" to guest)
    }

    r.get("$pre/links/last-minute/{requestId}") { c -> summary(s, request(s, c.p("requestId"))) }
    r.post("$pre/links/last-minute/{requestId}") { c ->
        val q = request(s, c.p("requestId"))
        if (q["state"].s != "open") conflict(if (q["state"].s == "expired") "expired" else "already_paid")
        val b = c.body
        val bad = (b["name"].s?.trim()?.length ?: 0) < 2 || !Regex("^\\+\\d{7,17}$").matches(b["phone"].s ?: "") ||
            (b["pickupAddress"].s?.trim()?.length ?: 0) < 3 || (b["dropoffAddress"].s?.trim()?.length ?: 0) < 3 ||
            b["acceptedTerms"].b != true || (q["needsEmail"].b == true && !Auth.EMAIL.matches(b["email"].s ?: ""))
        if (bad) badRequest("invalid_params")
        val updated = q.minus("prefill", "form", extra = mapOf("form" to b, "prefill" to jo("name" to b["name"].s, "phone" to b["phone"].s,
            "pickup" to b["pickupAddress"].s, "dropoff" to b["dropoffAddress"].s, "flight" to b["pickupValue"].s?.takeIf { b["pickupType"].s != "address" },
            "childSeat" to b["childSeat"].b)))
        s.requests[q["requestId"].s!!] = updated
        payStep(s, updated)
    }

    r.get("$pre/track/{bookingId}/{token}") { c -> tracking(s, c.p("bookingId"), c.p("token")) }

    r.get("$pre/links/r/{code}") { c ->
        val ref = s.seed["reviewLinks"].o?.get(c.p("code")).s ?: notFound("link")
        val tok = s.reviewTokens.entries.firstOrNull { it.value == ref }?.key ?: token(12).also { s.reviewTokens[it] = ref }
        jo("token" to tok)
    }
    r.get("$pre/reviews/{token}") { c ->
        val b = reviewBooking(s, c.p("token"))
        val op = s.operator(b.operatorId)
        jo("token" to c.p("token"), "ref" to b.ref, "vertical" to b.vertical, "title" to b.title, "subtitle" to b.startDate,
            "personName" to (op?.get("driverName").s ?: op?.get("name").s), "categories" to s.seed["reviewCategories"].o?.get(b.vertical),
            "defaultName" to b.firstName, "nameInitial" to b.lastName?.take(1)?.let { "$it." }, "alreadyReviewed" to (b.review != null))
    }
    r.post("api/reviews") { c ->
        val b = reviewBooking(s, c.need("token"))
        val rating = c.body["rating"].i ?: badRequest("invalid_params")
        if (rating !in 1..5) badRequest("invalid_params")
        if (b.review != null) conflict("already_reviewed")
        val review = jo("token" to c.need("token"), "ref" to b.ref, "operatorId" to b.operatorId, "rating" to rating,
            "comment" to (c.str("comment") ?: ""), "categories" to c.body["categories"], "photos" to c.body["photos"],
            "showName" to (c.body["showName"].b ?: false), "platform" to c.header("x-bk-platform"),
            "author" to if (c.body["showName"].b == true) listOfNotNull(b.firstName, b.lastName?.take(1)?.let { "$it." }).joinToString(" ") else null,
            "date" to today().toString())
        s.reviews += review; b.review = review
        jo("ok" to true)
    }
}

private fun request(s: Store, id: String): JsonObject {
    val q = s.requests[id] ?: notFound("request")
    val deadline = q["deadlineHours"].i
    if (q["state"].s == "open" && (date(q["date"].s) ?: today().plusDays(1)) < today()) return q.minus("state", extra = mapOf("state" to "expired"))
    return if (deadline != null && deadline < 0 && q["state"].s == "open") q.minus("state", extra = mapOf("state" to "expired")) else q
}

private fun name(s: Store, slug: String?) = s.location(slug)?.get("name").s ?: slug ?: ""

private fun linkPayment(s: Store, kind: String, amount: Double, ref: String?, tag: (Payment) -> Unit): JsonObject {
    val guest = token(16)
    val p = s.newPayment(kind, amount, ref).also { it.guestToken = guest; tag(it) }
    return jo("payment" to s.paymentSetup(p), "guestToken" to guest)
}

/** The pay step of a request: its own payment, or its group when it belongs to one. */
private fun payStep(s: Store, q: JsonObject): JsonObject {
    q["groupId"].s?.let { return jo("paymentGroupId" to it) }
    when (q["state"].s) { "expired" -> conflict("expired"); "paid" -> conflict("already_paid") }
    if (s.payments.values.any { it.requestId == q["requestId"].s && it.status == "processing" }) conflict("payment_processing")
    return linkPayment(s, "deposit", q["deposit"].d ?: money((q["total"].d ?: 0.0) * 0.3), q["ref"].s) { it.requestId = q["requestId"].s }
}

private fun summary(s: Store, q: JsonObject): JsonObject {
    val total = q["total"].d; val dep = q["deposit"].d
    return jo("requestId" to q["requestId"].s, "state" to q["state"].s, "fromName" to name(s, q["from"].s), "toName" to name(s, q["to"].s),
        "date" to q["date"].s, "time" to q["time"].s, "vehicle" to q["vehicle"].s, "pax" to q["pax"].i, "total" to total, "deposit" to dep,
        "balance" to if (total != null && dep != null) money(total - dep) else null, "prefill" to (q["prefill"].o ?: jo()),
        "needsEmail" to (q["needsEmail"].b ?: false), "paymentGroupId" to q["groupId"].s)
}

private fun groupOrder(s: Store, groupId: String): JsonObject {
    val legs = s.requests.values.filter { it["groupId"].s == groupId }.map { request(s, it["requestId"].s!!) }
    if (legs.isEmpty()) notFound("group")
    val total = money(legs.sumOf { it["total"].d ?: 0.0 }); val dep = money(legs.sumOf { it["deposit"].d ?: 0.0 })
    val state = when { legs.all { it["state"].s == "expired" } -> "expired"; legs.all { it["state"].s != "open" } -> "paid"; else -> "open" }
    return jo("paymentGroupId" to groupId, "leadRequestId" to legs.first()["requestId"].s, "ref" to legs.first()["ref"].s, "state" to state,
        "guestName" to legs.first()["guestName"].s, "deposit" to dep, "total" to total, "balance" to money(total - dep),
        "paymentDeadline" to legs.mapNotNull { date(it["date"].s) }.minOrNull()?.minusDays(1)?.let { isoRome(it, "12:00") },
        "legs" to legs.mapIndexed { i, l -> jo("requestId" to l["requestId"].s, "seq" to i + 1, "fromName" to name(s, l["from"].s),
            "toName" to name(s, l["to"].s), "date" to l["date"].s, "time" to l["time"].s, "vehicle" to l["vehicle"].s, "pax" to l["pax"].i,
            "total" to l["total"].d, "deposit" to l["deposit"].d, "balance" to money((l["total"].d ?: 0.0) - (l["deposit"].d ?: 0.0)), "state" to l["state"].s) })
}

/** A group priced by one operator: each leg from its route price x the operator's factor. */
private fun groupOffer(s: Store, groupId: String, offerId: String?, operatorId: String?): JsonObject {
    val g = groupOrder(s, groupId)
    val op = s.operator(operatorId ?: offerId?.substringAfter(':')) ?: s.operators.firstOrNull { "transfer" in it["serves"].strs } ?: notFound("operator")
    val legs = g["legs"].objs.map { l ->
        val q = s.requests[l["requestId"].s!!]!!
        val base = s.catalogue.transferRoute(q["from"].s, q["to"].s)?.get(q["vehicle"].s ?: "sedan").d ?: q["total"].d ?: 0.0
        val total = money(base * (op["transferFactor"].d ?: 1.0))
        jo("fromName" to l["fromName"].s, "toName" to l["toName"].s, "pickupAt" to date(q["date"].s)?.let { isoRome(it, q["time"].s) },
            "pax" to l["pax"].i, "vehicle" to l["vehicle"].s, "total" to total)
    }
    return jo("groupId" to groupId, "state" to g["state"].s, "legs" to legs, "total" to money(legs.sumOf { it["total"].d!! }))
}

private fun tracking(s: Store, ref: String, token: String): JsonObject {
    val b = s.bookings[ref]?.takeIf { it.trackToken == token } ?: notFound("booking")
    val from = s.location(b.fromSlug); val to = s.location(b.toSlug)
    val start = b.start() ?: return jo("active" to false, "state" to b.status, "ref" to b.ref)
    val mins = s.catalogue.transferRoute(b.fromSlug, b.toSlug)?.get("minutes").i ?: 60
    val elapsed = (now().epochSecond - start.epochSecond) / 60.0
    val active = b.status == "driver_assigned" && elapsed in -120.0..mins.toDouble()
    val pickup = jo("time" to b.startTime, "label" to (b.pickupAddress ?: from?.get("name").s), "lat" to from?.get("lat").d, "lng" to from?.get("lng").d)
    if (!active || from == null || to == null) return jo("active" to false, "state" to b.status, "ref" to b.ref, "pickup" to pickup,
        "dropoff" to to?.let { jo("lat" to it["lat"].d, "lng" to it["lng"].d) })
    val f = (elapsed / mins).coerceIn(0.0, 1.0)
    val lat = from["lat"].d!! + (to["lat"].d!! - from["lat"].d!!) * f; val lng = from["lng"].d!! + (to["lng"].d!! - from["lng"].d!!) * f
    val left = ((1 - f) * mins).toInt()
    return jo("active" to true, "state" to if (elapsed < 0) "en_route_to_pickup" else "on_board", "ref" to b.ref, "pickup" to pickup,
        "dropoff" to jo("lat" to to["lat"].d, "lng" to to["lng"].d), "position" to jo("lat" to lat, "lng" to lng, "updatedAt" to iso(now()), "stale" to false),
        "eta" to jo("minutes" to left, "km" to money((s.catalogue.transferRoute(b.fromSlug, b.toSlug)?.get("km").d ?: 0.0) * (1 - f)),
            "arrivesAt" to LocalTime.now(ROME).plusMinutes(left.toLong()).withNano(0).toString()))
}

private fun reviewBooking(s: Store, token: String): Booking {
    val b = s.reviewTokens[token]?.let { s.bookings[it] } ?: notFound("review")
    if ((date(b.endDate ?: b.startDate) ?: today()).plusDays(60) < today()) fail(410, "expired")
    return b
}
