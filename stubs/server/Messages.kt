/*
 * STAND-IN backend, after-booking side: conversations (support, operator and driver threads,
 * guest tender chats) that store and return messages; trip detail, voucher (served as a PDF),
 * suggestions; and the rental contract steps (licence, documents, signature), stored and read back.
 */
package stubs.server

import kotlinx.serialization.json.*
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate

fun messageRoutes(r: Router, s: Store) {
    val pre = "api/traveler-app"

    r.get("$pre/conversations") { c ->
        val u = c.user
        driverThreads(s, u)
        val mine = s.conversations.values.filter { it.ownerId == u.id }
        val cards = mine.map { card(s, it) }.sortedByDescending { it["lastMessageAt"].s ?: "" }
        jo("conversations" to cards, "unreadTotal" to cards.sumOf { it["unread"].i ?: 0 })
    }
    r.get("$pre/conversation/{id}") { c -> view(conv(s, c, c.p("id")), c.q("after")) }
    r.post("$pre/send-conversation-message/{id}") { c -> jo("message" to msgJson(post(conv(s, c, c.p("id")), c))) }
    r.post("$pre/open-support") { c ->
        val u = c.user
        val open = s.conversations.values.firstOrNull { it.ownerId == u.id && it.kind == "support" && !it.closed }
            ?: Conversation(s.nextId("cv_"), "support", "Support", "We usually answer within the hour", null, u.id).also { s.conversations[it.id] = it }
        jo("conversationId" to open.id)
    }
    r.get("$pre/driver-thread/{threadId}") { c -> thread(s, conv(s, c, c.p("threadId"), "driver"), c.q("after")) }
    r.post("$pre/send-driver-message/{threadId}") { c -> jo("message" to chatJson(post(conv(s, c, c.p("threadId"), "driver"), c))) }
    r.get("$pre/operator-thread/{threadId}") { c -> thread(s, conv(s, c, c.p("threadId"), "operator"), c.q("after")) }
    r.post("$pre/send-operator-message/{threadId}") { c -> jo("message" to chatJson(post(conv(s, c, c.p("threadId"), "operator"), c))) }

    r.get("$pre/guest-tender-chat/{jobId}") { c ->
        val t = guestTender(s, c)
        val cv = tenderChat(s, t)
        val unread = unread(cv)
        if (c.q("peek") != "true") cv.travellerReadUpTo = cv.messages.lastOrNull()?.id
        jo("conversationId" to cv.id, "messages" to cv.messages.map { msgJson(it) }, "unread" to unread)
    }
    r.post("$pre/send-guest-tender-message/{jobId}") { c ->
        val cv = tenderChat(s, guestTender(s, c))
        jo("message" to msgJson(post(cv, c)))
    }

    r.post("$pre/open-operator-chat/{ref}") { c -> jo("threadId" to operatorThread(s, s.ownBooking(c.p("ref"), c.user)).id) }
    r.post("$pre/operator-request/{ref}") { c ->
        val b = s.ownBooking(c.p("ref"), c.user)
        val cv = operatorThread(s, b)
        if (cv.closed) conflict("closed")
        cv.messages += Message(s.nextId("m_"), "traveller", b.firstName, c.need("message"), c.str("type") ?: "text")
        jo("threadId" to cv.id)
    }

    r.get("$pre/trip-detail/{ref}") { c -> tripDetail(s, s.ownBooking(c.p("ref"), c.user)) }
    r.get("$pre/voucher/{ref}") { c -> voucher(s, s.ownBooking(c.p("ref"), c.user)) }
    r.get("$pre/suggestions/{ref}") { c -> suggestions(s, s.ownBooking(c.p("ref"), c.user)) }

    r.get("$pre/rental-contract/{ref}") { c -> contractView(s, rental(s, c)) }
    r.get("$pre/rental-contract-pdf/{ref}") { c ->
        val b = rental(s, c)
        if (b.signedAt == null) conflict("not_signed")
        jo("url" to "file:rental/${b.ref}/contract.pdf")
    }
    r.get("$pre/rental-handover-report/{ref}") { c ->
        val b = rental(s, c)
        val kind = c.q("kind") ?: badRequest("invalid_params")
        val h = b.handovers.firstOrNull { it["kind"].s == kind } ?: notFound("handover")
        s.documents["rental/${b.ref}/handover-$kind.pdf"] = "Handover report ($kind)\nBooking ${b.ref}\n${b.title}\nAt: ${h["at"].s}\nKm: ${h["km"].i}\nFuel: ${h["fuelLevel"].i}/8"
        jo("url" to "file:rental/${b.ref}/handover-$kind.pdf")
    }
    r.post("$pre/submit-rental-licence/{ref}") { c ->
        val b = rental(s, c)
        if (b.signedAt != null) conflict("already_signed")
        val name = c.need("holderName").trim(); val number = c.need("number").replace(" ", "").uppercase()
        val cats = c.body["categories"].strs
        if (name.length !in 3..120 || !Regex("^[A-Z0-9-]{4,30}$").matches(number) || cats.isEmpty() ||
            date(c.str("expiry")) == null || date(c.str("birthDate")) == null) badRequest("invalid_params")
        b.licence = jo("holderName" to name, "number" to number, "categories" to cats, "expiry" to c.str("expiry"), "birthDate" to c.str("birthDate"))
        contractView(s, b)
    }
    r.post("$pre/upload-rental-document/{ref}") { c ->
        val b = rental(s, c)
        val kind = c.need("kind")
        if (kind !in REQUIRED_DOCS) badRequest("invalid_params")
        val bytes = runCatching { java.util.Base64.getDecoder().decode(c.need("jpegBase64")) }.getOrElse { badRequest("invalid_params") }
        if (bytes.isEmpty()) badRequest("invalid_params")
        b.documents[kind] = now(); jo()
    }
    r.post("$pre/sign-rental-contract/{ref}") { c ->
        val b = rental(s, c)
        val v = contractView(s, b)
        if (b.signedAt != null) conflict("already_signed")
        if (c.str("version") != v["contract"].o?.get("version").s || c.str("contractHash") != v["contractHash"].s) conflict("contract_changed")
        if (v["canSign"].b != true) conflict("not_ready")
        if (c.need("signaturePngBase64").length < 16) badRequest("invalid_params")
        b.signedAt = c.need("acceptedAt"); b.signerName = b.licence?.get("holderName").s; b.contractVersion = c.str("version")
        s.documents["rental/${b.ref}/contract.pdf"] = "Rental contract ${b.contractVersion}\nBooking ${b.ref}\n${b.title}\nSigned by ${b.signerName} at ${b.signedAt}"
        contractView(s, b)
    }
}

// ---- conversations ---------------------------------------------------------------------------------

private fun conv(s: Store, c: Call, id: String, kind: String? = null): Conversation {
    val u = c.user
    return s.conversations[id]?.takeIf { it.ownerId == u.id && (kind == null || it.kind == kind) } ?: notFound("conversation")
}

private fun post(cv: Conversation, c: Call): Message {
    if (cv.closed) conflict("closed")
    val body = c.need("body").trim()
    if (body.length > 4000) badRequest("invalid_params")
    val m = Message("m_" + token(6), "traveller", null, body)
    cv.messages += m; cv.travellerReadUpTo = m.id
    return m
}

private fun unread(cv: Conversation): Int {
    val from = cv.messages.indexOfFirst { it.id == cv.travellerReadUpTo } + 1
    return cv.messages.drop(from).count { it.sender != "traveller" }
}

/** The messages newer than the app's cursor, the createdAt of a line it already holds. */
private fun after(cv: Conversation, after: String?): List<Message> {
    val since = after?.let(Instant::parse) ?: return cv.messages.toList()
    return cv.messages.filter { it.createdAt > since }
}

fun msgJson(m: Message) = jo("id" to m.id, "kind" to m.kind, "mine" to (m.sender == "traveller"), "body" to m.body,
    "senderName" to m.senderName, "createdAt" to iso(m.createdAt))
fun chatJson(m: Message) = jo("id" to m.id, "mine" to (m.sender == "traveller"), "body" to m.body,
    "senderName" to m.senderName, "createdAt" to iso(m.createdAt))

private fun card(s: Store, cv: Conversation): JsonObject {
    val last = cv.messages.lastOrNull()
    return jo("id" to cv.id, "kind" to cv.kind, "title" to cv.title, "subtitle" to cv.subtitle, "ref" to cv.ref,
        "avatar" to jo("initials" to cv.title.split(' ').mapNotNull { it.firstOrNull()?.uppercase() }.take(2).joinToString("")),
        "unread" to unread(cv), "lastMessageAt" to last?.let { iso(it.createdAt) }, "lastMessagePreview" to last?.body?.take(120),
        "lastSenderName" to last?.senderName, "lastMessageMine" to last?.let { it.sender == "traveller" })
}

private fun view(cv: Conversation, after: String?): JsonObject {
    val out = jo("id" to cv.id, "kind" to cv.kind, "title" to cv.title, "subtitle" to cv.subtitle, "ref" to cv.ref,
        "messages" to after(cv, after).map { msgJson(it) }, "handledBy" to if (cv.kind == "support") cv.messages.lastOrNull { it.sender != "traveller" }?.senderName else null)
    cv.travellerReadUpTo = cv.messages.lastOrNull()?.id
    return out
}

private fun thread(s: Store, cv: Conversation, after: String?): JsonObject {
    val b = cv.ref?.let { s.bookings[it] }
    val op = s.operator(b?.operatorId)
    val out = jo("id" to cv.id, "ref" to cv.ref, "closed" to cv.closed, "messages" to after(cv, after).map { chatJson(it) },
        "operator" to if (cv.kind == "operator") jo("name" to cv.title, "initials" to cv.title.split(' ').mapNotNull { it.firstOrNull()?.uppercase() }.take(2).joinToString("")) else null,
        "driver" to if (cv.kind == "driver") jo("displayName" to (op?.get("driverName").s ?: cv.title)) else null)
    cv.travellerReadUpTo = cv.messages.lastOrNull()?.id
    return out
}

private fun operatorThread(s: Store, b: Booking): Conversation {
    b.operatorThreadId?.let { s.conversations[it] }?.let { return it }
    val op = s.operator(b.operatorId) ?: conflict("unavailable")
    val cv = Conversation(s.nextId("th_"), "operator", op["name"].s!!, b.title, b.ref, b.ownerId)
    cv.closed = b.isPast() && (date(b.endDate ?: b.startDate) ?: today()) < today().minusDays(14)
    s.conversations[cv.id] = cv; b.operatorThreadId = cv.id
    return cv
}

/** A driver thread opens for each transfer with an assigned driver. */
private fun driverThreads(s: Store, u: User) {
    s.bookings.values.filter { it.ownerId == u.id && it.vertical == "transfer" && it.status == "driver_assigned" && it.driverThreadId == null }.forEach { b ->
        val op = s.operator(b.operatorId)
        val cv = Conversation(s.nextId("th_"), "driver", op?.get("driverName").s ?: "Driver", b.title, b.ref, u.id)
        s.conversations[cv.id] = cv; b.driverThreadId = cv.id
    }
}

private fun tenderChat(s: Store, t: Tender): Conversation =
    s.conversations.values.firstOrNull { it.kind == "tender" && it.jobId == t.jobId }
        ?: Conversation(s.nextId("cv_"), "tender", "Transfer request", routeName(s, t), t.ref, t.ownerId, t.guestToken, t.jobId)
            .also { s.conversations[it.id] = it }

private fun routeName(s: Store, t: Tender) = "${s.location(t.body["from"].s)?.get("name").s ?: ""} → ${s.location(t.body["to"].s)?.get("name").s ?: ""}"

// ---- trip detail -------------------------------------------------------------------------------------

private fun tripDetail(s: Store, b: Booking): JsonObject {
    val op = s.operator(b.operatorId)
    val p = b.productSlug?.let { s.product(b.productKind, it) }
    val deadline = b.start()?.minusSeconds(48 * 3600)
    val depositDue = if (b.status == "awaiting_deposit") s.payments.values.lastOrNull { it.ref == b.ref && it.status != "succeeded" } else null
    val place = { slug: String?, addr: String? -> s.location(slug)?.let { jo("name" to it["name"].s, "address" to (addr ?: it["name"].s)) } }
    return jo(
        "summary" to s.tripSummary(b), "id" to b.ref, "status" to b.status, "tripType" to b.vertical, "createdAt" to iso(b.createdAt),
        "operator" to op?.let { jo("id" to it["id"].s, "name" to it["name"].s, "initials" to it["name"].s!!.split(' ').mapNotNull { w -> w.firstOrNull()?.uppercase() }.take(2).joinToString(""),
            "rating" to it["rating"].d, "reviewCount" to it["reviewCount"].i, "chat" to true, "nautical" to (b.vertical == "boat"),
            "profileSlug" to it["slug"].s, "legalName" to it["legalName"].s, "phone" to it["phone"].s, "email" to it["email"].s, "whatsApp" to it["phone"].s) },
        "chat" to jo("operatorThreadId" to b.operatorThreadId),
        "people" to jo("guests" to b.guests, "regular" to listOf(jo("name" to b.firstName, "lastName" to b.lastName)), "primaryBuyerIndex" to 0),
        "payment" to jo("total" to b.total, "paid" to b.paid, "balance" to b.balance, "paidInFull" to (b.balance <= 0.0),
            "balanceMethod" to if (b.balance > 0) "on_site" else null,
            "depositDue" to (depositDue?.let { jo("amount" to it.amount, "expiresAt" to iso(it.expiresAt)) }
                ?: if (b.status == "awaiting_deposit") jo("amount" to money((b.deposit ?: b.total) - b.paid)) else null)),
        "policy" to jo("kind" to "free_until", "until" to deadline?.let { iso(it) }, "refundPercent" to 100.0,
            "canCancel" to (deadline != null && deadline > now() && !b.isPast()),
            "text" to (p?.get("cancellation").o?.get("text").s ?: "Free cancellation up to 48 hours before the start.")),
        "voucher" to jo("state" to if (b.status in VOUCHER_OK) "ready" else "preparing"),
        "transfer" to if (b.vertical == "transfer") jo("from" to place(b.fromSlug, b.pickupAddress), "to" to place(b.toSlug, b.dropoffAddress),
            "pickupLocation" to s.location(b.fromSlug)?.get("name").s, "pickupTime" to b.startTime, "dropoffLocation" to s.location(b.toSlug)?.get("name").s,
            "flight" to b.flightNumber?.let { jo("number" to it) }, "totalPeople" to b.guests,
            "driver" to if (b.status == "driver_assigned" || b.status == "completed") op?.let { jo("displayName" to it["driverName"].s, "rating" to it["rating"].d) } else null,
            "vehicle" to s.vehicle(b),
            "addons" to b.addons, "details" to b.details) else null,
        "tour" to if (b.vertical == "tour") jo("meetingPoint" to p?.get("meetingPoint"), "operatorName" to op?.get("name").s,
            "arriveBy" to b.startTime?.let { runCatching { java.time.LocalTime.parse(it).minusMinutes(15).toString() }.getOrNull() }) else null,
        "boat" to if (b.vertical == "boat") jo("departurePort" to p?.get("boat").o?.get("departurePort").s, "operatorName" to op?.get("name").s,
            "boatName" to p?.get("title").s, "boatPhotoUrl" to p?.get("image").s?.let { "media:$it" }) else null,
        "addons" to b.addons, "details" to b.details,
    )
}

private val VOUCHER_OK = setOf("confirmed", "driver_assigned", "completed")

private fun voucher(s: Store, b: Booking): JsonObject {
    if (b.status !in VOUCHER_OK) conflict("unavailable")
    val fields = listOf("ref" to b.ref, "title" to b.title, "date" to (b.startDate ?: ""), "time" to (b.startTime ?: ""),
        "guests" to (b.guests?.toString() ?: ""), "name" to listOfNotNull(b.firstName, b.lastName).joinToString(" "),
        "paid" to "%.2f EUR".format(b.paid), "balance" to "%.2f EUR".format(b.balance))
    s.documents["voucher/${b.ref}.pdf"] = "Voucher ${b.ref}\n" + fields.joinToString("\n") { "${it.first}: ${it.second}" }
    return jo("ref" to b.ref, "title" to b.title, "heading" to "Booking voucher", "pdf" to jo("url" to "file:voucher/${b.ref}.pdf",
        "expiresAt" to iso(now().plusSeconds(3600))), "fields" to fields.map { jo("key" to it.first, "label" to it.first.replaceFirstChar { c -> c.uppercase() }, "value" to it.second) })
}

private fun suggestions(s: Store, b: Booking): JsonObject {
    val p = b.productSlug?.let { s.product(b.productKind, it) }
    val dest = p?.get("destination").s ?: s.destinationOf(b.toSlug) ?: return jo()
    val d = s.destination(dest)
    val items = s.products.filter { it["destination"].s == dest && it["slug"].s != b.productSlug && it["kind"].s != b.productKind }.map {
        jo("kind" to it["kind"].s, "slug" to it["slug"].s, "title" to it["title"].s, "subtitle" to it["subtitle"].s,
            "imageUrl" to it["image"].s?.let { i -> "media:$i" }, "priceFrom" to it["priceFrom"].d, "priceUnit" to it["priceUnit"].s,
            "durationMinutes" to it["durationMinutes"].i, "purpose" to "nearby")
    }
    val back = if (b.vertical == "transfer" && b.fromSlug != null && b.toSlug != null) listOf(jo("kind" to "transfer", "slug" to "${b.toSlug}-${b.fromSlug}",
        "title" to "${s.location(b.toSlug)?.get("name").s} → ${s.location(b.fromSlug)?.get("name").s}", "purpose" to "return",
        "priceFrom" to s.catalogue.transferRoute(b.fromSlug, b.toSlug)?.get("sedan").d,
        "transfer" to jo("fromSlug" to b.toSlug, "toSlug" to b.fromSlug, "fromName" to s.location(b.toSlug)?.get("name").s,
            "toName" to s.location(b.fromSlug)?.get("name").s, "pax" to b.guests))) else emptyList()
    return jo("place" to jo("slug" to dest, "name" to d?.get("name").s), "window" to jo("from" to b.startDate, "to" to (b.endDate ?: b.startDate)),
        "items" to back + items)
}

// ---- rental contract ---------------------------------------------------------------------------------

private val REQUIRED_DOCS = listOf("licence_front", "licence_back")

private fun rental(s: Store, c: Call): Booking =
    s.ownBooking(c.p("ref"), c.user).takeIf { it.vertical == "scooter" } ?: notFound("rental")

private fun contractView(s: Store, b: Booking): JsonObject {
    val contract = s.seed["rentalContract"].o!!
    val hash = MessageDigest.getInstance("SHA-256").digest(contract.toString().toByteArray()).joinToString("") { "%02x".format(it) }
    val car = b.rentalKind == "car"
    val minAge = if (car) 21 else 18
    val category = if (car) "B" else "A1"
    val lic = b.licence
    val checks = mutableListOf<JsonObject>()
    lic?.let { l ->
        val cats = l["categories"].strs
        when {
            category in cats || (!car && cats.any { it in setOf("A2", "A") }) -> {}
            !car && "B" in cats -> checks += jo("code" to "category_b_for_a1", "severity" to "warning")
            else -> checks += jo("code" to "category_missing", "severity" to "error")
        }
        val start = date(b.startDate) ?: today(); val end = date(b.endDate ?: b.startDate) ?: start
        val expiry = date(l["expiry"].s) ?: LocalDate.MIN
        if (expiry < start) checks += jo("code" to "expired", "severity" to "error")
        else if (expiry < end) checks += jo("code" to "expires_during_rental", "severity" to "error")
        if ((date(l["birthDate"].s) ?: today()).plusYears(minAge.toLong()) > start) checks += jo("code" to "under_min_age", "severity" to "error")
        val booked = listOfNotNull(b.firstName, b.lastName).joinToString(" ").lowercase()
        if (booked.isNotBlank() && l["holderName"].s!!.lowercase().split(' ').none { it.length > 1 && booked.contains(it) })
            checks += jo("code" to "name_mismatch", "severity" to "warning")
    }
    val missing = REQUIRED_DOCS.filter { it !in b.documents }
    val blockers = listOfNotNull(if (b.paid <= 0.0) "not_paid" else null, if (lic == null || missing.isNotEmpty()) "documents" else null) +
        checks.filter { it["severity"].s == "error" }.mapNotNull { it["code"].s }
    return jo("available" to true, "ref" to b.ref, "vehicle" to b.title, "paid" to (b.paid > 0),
        "requirements" to jo("category" to category, "minAge" to minAge), "requiredDocuments" to REQUIRED_DOCS,
        "documentsStatus" to if (missing.isEmpty() && lic != null) "to_verify" else "missing", "checks" to checks,
        "contractStatus" to if (b.signedAt != null) "signed" else "unsigned", "signedAt" to b.signedAt, "signerName" to b.signerName,
        "pdfAvailable" to (b.signedAt != null), "contract" to contract, "contractHash" to hash,
        "documents" to b.documents.map { jo("kind" to it.key, "createdAt" to iso(it.value)) }, "licence" to lic,
        "canSign" to (b.signedAt == null && blockers.isEmpty()), "blockers" to blockers,
        "canEditDocuments" to (b.signedAt == null), "handovers" to b.handovers)
}
