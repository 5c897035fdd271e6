/*
 * STAND-IN backend, account side: trips, booking lookup and claims, checkout requests that create
 * bookings, deposits and payment status (always unpaid unless a test marks them paid), profile,
 * phone and secondary email verification, push tokens, tour quotes and trip alternatives.
 */
package stubs.server

import kotlinx.serialization.json.*
import java.time.Instant

private val PHONE = Regex("^\\+\\d{7,17}$")

fun accountRoutes(r: Router, s: Store) {
    val pre = "api/traveler-app"

    r.get("$pre/trips") { c ->
        val u = c.user
        val mine = s.bookings.values.filter { it.ownerId == u.id }.sortedBy { it.start() ?: Instant.MAX }
        val (past, upcoming) = mine.partition { it.isPast() }
        // Requests still collecting offers are listed too, keyed by their job.
        val open = s.tenders.values.filter { it.ownerId == u.id && it.ref == null && it.status in setOf("collecting", "offers", "no_offers_yet") }.map { t ->
            val v = tenderView(s, t); val r = v["route"].o!!
            jo("ref" to t.jobId, "listKey" to "tender:${t.jobId}", "vertical" to if (t.kind == "rental") "scooter" else t.kind, "status" to "pending_request",
                "title" to "${r["fromName"].s} → ${r["toName"].s}", "startDate" to r["date"].s, "startTime" to r["time"].s, "guests" to r["pax"].i,
                "isPast" to false, "tender" to jo("jobId" to t.jobId, "offerCount" to v["offers"].arr.size))
        }
        jo("upcoming" to open + upcoming.map { s.tripSummary(it) }, "past" to past.reversed().map { s.tripSummary(it) },
            "generatedAt" to iso(now()), "emailShared" to u.email.isNotBlank())
    }

    r.post("$pre/lookup") { c ->
        val ref = c.need("ref").trim().uppercase(); val contact = c.need("contact")
        val fails = s.lookupFails.getOrPut(ref) { mutableListOf() }
        fails.removeIf { it < now().minusSeconds(600) }
        if (fails.size >= 5) throw ApiFail(429, "rate_limited", retryAfter = (600 - (now().epochSecond - fails.first().epochSecond)).toInt())
        val b = s.bookings[ref]?.takeIf { s.contactMatches(it, contact) }
        if (b == null) { fails += now(); notFound("booking") }
        jo("preview" to s.preview(b))
    }

    r.post("$pre/send-checkout-request") { c ->
        val u = c.user
        val d = s.drafts[c.need("draftId")] ?: notFound("draft")
        val first = c.need("firstName").trim(); val last = c.need("lastName").trim()
        val phone = c.need("phone").replace(" ", "")
        if (!PHONE.matches(phone)) badRequest("invalid_phone")
        d.product?.let { p -> date(d.startDate)?.let { day ->
            val need = if (p["priceUnit"].s == "per_person") d.guests ?: 1 else 1
            if (s.catalogue.left(p, day) < need) conflict(if (d.kind == "scooter") "not_bookable:unavailable" else "unavailable")
        } }
        s.drafts.remove(d.id)
        val b = bookingFromDraft(s, d, u, first, last, phone)
        b.message = c.str("message")
        val op = s.operator(d.operatorId)
        jo("ref" to b.ref, "payNow" to d.payNow, "respondBy" to b.respondBy?.let { iso(it) }, "hostName" to op?.get("name").s)
    }

    r.post("$pre/deposit-intent/{ref}") { c ->
        val b = s.ownBooking(c.p("ref"), c.user)
        when {
            b.status in setOf("cancelled", "expired", "declined", "refunded") -> conflict("deposit:expired")
            b.paid >= (b.deposit ?: b.total) - 0.001 || b.status == "confirmed" -> conflict("deposit:already_paid")
            b.status != "awaiting_deposit" -> conflict("deposit:unavailable")
        }
        if (s.payments.values.any { it.ref == b.ref && it.status == "processing" }) throw ApiFail(503, "payment_processing")
        val p = s.newPayment("deposit", (b.deposit ?: b.total) - b.paid, b.ref)
        jo("payment" to s.paymentSetup(p), "payBy" to iso(p.expiresAt))
    }

    r.get("$pre/stripe-intent/{paymentId}") { c ->
        val p = ownPayment(s, c)
        if (p.status == "succeeded") conflict("deposit:already_paid")
        jo("clientSecret" to p.clientSecret)
    }
    r.get("$pre/payment-status/{paymentId}") { c -> s.paymentStatus(ownPayment(s, c)) }

    r.get("$pre/profile") { c -> profile(c.user) }

    r.get("$pre/claimable") { c ->
        val u = c.user
        jo("trips" to s.claimable(u).map { s.tripSummary(it) },
            "contacts" to jo("emails" to u.emails(), "phone" to u.phone?.takeIf { u.phoneVerified }))
    }

    r.post("$pre/claim") { c ->
        val u = c.user
        val refs = c.body["refs"].strs.toSet()
        val claimed = s.claimable(u).filter { it.ref in refs }.onEach { it.ownerId = u.id }
        jo("claimed" to claimed.map { it.ref }, "trips" to claimed.map { s.tripSummary(it) })
    }

    r.post("$pre/start-phone-verification") { c ->
        val u = c.user
        val phone = c.need("phone").replace(" ", "")
        if (!PHONE.matches(phone)) badRequest("invalid_phone")
        if (s.auth.users.values.any { it.id != u.id && it.phoneVerified && it.phone == phone }) conflict("phone_in_use")
        sendContactCode(s, "phone:$phone", phone)
    }

    r.post("$pre/confirm-phone") { c ->
        val u = c.user
        val phone = c.need("phone").replace(" ", "")
        checkContactCode(s, "phone:$phone", c.need("code"))
        u.phone = phone; u.phoneVerified = true
        jo("profile" to profile(u), "claimable" to s.claimable(u).map { s.tripSummary(it) })
    }

    r.post("$pre/add-secondary-email") { c ->
        val u = c.user
        val email = c.need("email").trim().lowercase()
        if (!Auth.EMAIL.matches(email)) badRequest("invalid_email")
        if (email == u.email) conflict("already_primary")
        if (u.secondaryEmails[email] == true) conflict("already_linked")
        if (s.auth.users.values.any { it.id != u.id && (it.email == email || it.secondaryEmails[email] == true) }) conflict("email_in_use")
        u.secondaryEmails[email] = false
        sendContactCode(s, "email:$email", email)
    }

    r.post("$pre/confirm-secondary-email") { c ->
        val u = c.user
        val email = c.need("email").trim().lowercase()
        if (email !in u.secondaryEmails) badRequest("invalid_email")
        checkContactCode(s, "email:$email", c.need("code"))
        u.secondaryEmails[email] = true
        jo("target" to email, "verified" to true, "claimable" to s.claimable(u).map { s.tripSummary(it) })
    }

    r.post("$pre/claim-by-reference") { c ->
        val u = c.user
        val ref = c.need("ref").trim().uppercase(); val contact = c.need("contact").trim()
        val b = s.bookings[ref] ?: notFound("booking")
        if (b.ownerId == u.id) return@post jo("state" to "already_yours", "trip" to s.tripSummary(b))
        if (b.ownerId != null || !s.contactMatches(b, contact)) notFound("booking")
        val isEmail = contact.contains('@')
        val verified = if (isEmail) u.emails().any { it.equals(contact, true) }
            else u.phoneVerified && u.phone != null && s.contactMatches(b, u.phone!!)
        when {
            !verified && c.body["confirm"].b == true -> fail(403, "contact_not_verified")
            !verified -> jo("state" to "needs_verification", "preview" to s.preview(b), "verify" to if (isEmail) "email" else "phone",
                "target" to if (isEmail) contact.lowercase() else b.phone)
            c.body["confirm"].b == true -> { b.ownerId = u.id; jo("state" to "claimed", "trip" to s.tripSummary(b)) }
            else -> jo("state" to "claimable", "preview" to s.preview(b))
        }
    }

    r.post("$pre/complete-profile") { c ->
        val u = c.user
        c.str("locale")?.let { u.locale = it }
        c.str("firstName")?.let { u.firstName = it }; c.str("lastName")?.let { u.lastName = it }
        c.str("country")?.let { u.country = it }
        profile(u)
    }

    // ---- push tokens ---------------------------------------------------------------------------
    r.post("$pre/register-push-token") { c ->
        val u = c.user; val t = c.need("token")
        s.pushTokens.removeIf { it.token == t && it.jobId == null }
        s.pushTokens += PushToken(t, u.id, null, c.str("platform")); jo()
    }
    r.post("$pre/remove-push-token") { c ->
        val u = c.user; val t = c.need("token")
        s.pushTokens.removeIf { it.token == t && it.userId == u.id }; jo()
    }
    r.post("$pre/register-guest-push-token/{jobId}") { c ->
        val job = guestTender(s, c)
        val t = c.need("token")
        s.pushTokens.removeIf { it.token == t && it.jobId == job.jobId }
        s.pushTokens += PushToken(t, null, job.jobId, c.str("platform")); jo()
    }

    // ---- tours and alternatives -----------------------------------------------------------------
    r.post("$pre/request-tour-quote") { c ->
        val p = s.product("tour", c.need("slug")) ?: notFound("tour")
        val day = date(c.str("date"))?.takeIf { it >= today() } ?: badRequest("invalid_date")
        if (day <= today()) badRequest("too_close")
        val pax = c.body["pax"].i?.takeIf { it in 1..50 } ?: badRequest("invalid_params")
        if ((c.str("name")?.trim()?.length ?: 0) < 2) badRequest("invalid_name")
        val phone = c.str("phone")?.replace(" ", "") ?: ""
        if (!PHONE.matches(phone)) badRequest("invalid_phone")
        val ops = (listOfNotNull(p["operator"].s) + s.catalogue.offersOf(p["slug"].s!!).mapNotNull { it["operator"].s } +
            s.seed["ncc"].o?.get(p["slug"].s!!).o?.get("departures").objs.orEmpty().flatMap { d -> d["operators"].objs.mapNotNull { it["providerId"].s } }).distinct()
        val body = jo("slug" to p["slug"].s, "from" to c.str("from"), "date" to day.toString(), "time" to c.str("time"), "pax" to pax,
            "name" to c.need("name"), "phone" to phone, "note" to c.str("note"))
        s.quotes += body
        if (ops.isEmpty()) return@post jo("outcome" to "no_operators", "operators" to 0)
        val t = Tender(s.nextId("job_"), "tour", body, c.userOrNull?.id, null)
        ops.forEach { op -> t.offers += Offer(s.nextId("of_"), op, money((p["priceFrom"].d ?: 50.0) * pax), "tour", p["title"].s) }
        t.status = "collecting"; s.tenders[t.jobId] = t
        jo("outcome" to "tender", "jobId" to t.jobId, "bookingRequestId" to t.jobId, "operators" to ops.size)
    }

    r.get("$pre/trip-alternatives/{ref}") { c ->
        val b = s.ownBooking(c.p("ref"), c.user)
        val p = b.productSlug?.let { s.product(b.productKind, it) }
        val dest = p?.get("destination").s ?: s.destinationOf(b.toSlug) ?: s.destinations.firstOrNull { it["name"].s == b.place }?.get("slug").s
        jo("alternatives" to s.products.filter { it["destination"].s == dest && it["slug"].s != b.productSlug &&
            (p == null || it["kind"].s == p["kind"].s) }.map { s.catalogue.card(it) })
    }
}

fun profile(u: User): JsonObject = jo(
    "id" to u.id, "email" to u.email, "firstName" to u.firstName, "lastName" to u.lastName, "phone" to u.phone,
    "phoneVerified" to u.phoneVerified, "country" to u.country, "providers" to u.providers,
    "isPrivateRelay" to u.email.endsWith("@privaterelay.appleid.com"),
    "secondaryEmails" to u.secondaryEmails.map { jo("email" to it.key, "verified" to it.value) },
)

/** A booking made from a priced draft, owned by [u] when signed in. */
fun bookingFromDraft(s: Store, d: Draft, u: User?, first: String?, last: String?, phone: String?): Booking {
    val vertical = when (d.kind) { "service" -> "tour"; else -> d.kind }
    val b = Booking(s.nextRef(), vertical, d.title, d.place, d.startDate, d.endDate, d.startTime, d.guests, d.total,
        d.payNow, if (d.payNow != null) "awaiting_deposit" else "pending_request")
    b.ownerId = u?.id; b.email = u?.email; b.phone = phone; b.firstName = first ?: u?.firstName; b.lastName = last ?: u?.lastName
    b.productKind = d.product?.get("kind").s; b.productSlug = d.product?.get("slug").s; b.productId = d.product?.get("id").s
    b.operatorId = d.operatorId; b.imageUrl = d.product?.get("image").s?.let { "media:$it" }; b.draftId = d.id
    b.rentalKind = d.product?.get("vehicleKind").s; b.details = d.rows
    b.fromSlug = d.item["fromSlug"].s; b.toSlug = d.item["toSlug"].s; b.vehicle = d.item["vehicle"].s
    if (b.status == "pending_request") b.respondBy = now().plusSeconds(3600L * (d.product?.get("boat").o?.get("confirmWithinHours").i ?: 24))
    if (u != null) { if (u.firstName == null) u.firstName = b.firstName; if (u.lastName == null) u.lastName = b.lastName }
    s.bookings[b.ref] = b
    return b
}

private fun ownPayment(s: Store, c: Call): Payment {
    val u = c.user
    val p = s.payments[c.p("paymentId")] ?: notFound("payment")
    if (p.ref != null && s.bookings[p.ref]?.ownerId != u.id) notFound("payment")
    return p
}

private fun sendContactCode(s: Store, key: String, target: String): JsonObject {
    s.contactCodes[key]?.let { (_, exp) ->
        val wait = 30 - (600 - (exp.epochSecond - now().epochSecond))
        if (wait > 0) throw ApiFail(429, "rate_limited", retryAfter = wait.toInt())
    }
    val code = digits(6)
    s.contactCodes[key] = code to now().plusSeconds(600)
    // Here the six-digit code is only printed to standard output and never delivered to the phone
    // or mailbox in target, whereas a real verification service sends it to that contact; a test
    // can only read it from the log or from the store's contactCodes.
    println("[stub-account] code for $target: $code")
    return jo("expiresInSec" to 600, "target" to target)
}

private fun checkContactCode(s: Store, key: String, code: String) {
    val (want, exp) = s.contactCodes[key] ?: badRequest("invalid_code")
    if (exp <= now()) badRequest("code_expired")
    if (want != code.trim()) badRequest("invalid_code")
    s.contactCodes.remove(key)
}
