/*
 * STAND-IN backend state: the seeded catalogue (read-only) and everything the app creates at run
 * time (users, drafts, bookings, payments, tenders, conversations, reviews, push tokens), in memory.
 */
package stubs.server

import kotlinx.serialization.json.*
import java.security.SecureRandom
import java.time.*
import java.time.format.DateTimeFormatter

// ---- JSON building -----------------------------------------------------------------------------

/** A JSON object from pairs; null values are left out (the app decodes absent = default). */
fun jo(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to toJson(it.second) })

fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Enum<*> -> JsonPrimitive(v.name.lowercase())
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map { toJson(it) })
    else -> JsonPrimitive(v.toString())
}

fun ja(items: Iterable<Any?>) = JsonArray(items.map { toJson(it) })

val JsonElement?.s: String? get() = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
val JsonElement?.d: Double? get() = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.doubleOrNull
val JsonElement?.i: Int? get() = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.toDoubleOrNull()?.toInt()
val JsonElement?.b: Boolean? get() = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.booleanOrNull
val JsonElement?.o: JsonObject? get() = this as? JsonObject
val JsonElement?.arr: List<JsonElement> get() = (this as? JsonArray) ?: emptyList()
val JsonElement?.objs: List<JsonObject> get() = arr.filterIsInstance<JsonObject>()
val JsonElement?.strs: List<String> get() = arr.mapNotNull { it.s }

/** [o] without [keys], plus [extra]. */
fun JsonObject.minus(vararg keys: String, extra: Map<String, Any?> = emptyMap()): JsonObject =
    JsonObject(filterKeys { it !in keys } + extra.filterValues { it != null }.mapValues { toJson(it.value) })

fun money(x: Double): Double = Math.round(x * 100) / 100.0

// ---- time --------------------------------------------------------------------------------------

val ROME: ZoneId = ZoneId.of("Europe/Rome")
fun now(): Instant = Instant.now()
fun today(): LocalDate = LocalDate.now(ROME)
fun iso(t: Instant): String = DateTimeFormatter.ISO_INSTANT.format(t)
fun isoRome(d: LocalDate, time: String?): String =
    ZonedDateTime.of(d, LocalTime.parse(time ?: "09:00"), ROME).toOffsetDateTime().toString()
fun date(s: String?): LocalDate? = s?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

// ---- ids -----------------------------------------------------------------------------------------

private val rnd = SecureRandom()
fun token(bytes: Int = 24): String =
    java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { rnd.nextBytes(it) })
fun digits(n: Int): String = (1..n).joinToString("") { rnd.nextInt(10).toString() }
fun uuid(): String = java.util.UUID.randomUUID().toString()

// ---- run-time entities ---------------------------------------------------------------------------

class User(val id: String, val email: String) {
    var firstName: String? = null
    var lastName: String? = null
    var phone: String? = null
    var phoneVerified = false
    var country: String? = null
    var locale: String? = null
    val providers = mutableListOf("email")
    val secondaryEmails = LinkedHashMap<String, Boolean>()
    val createdAt: Instant = now()
    /** Emails that prove ownership: the primary plus verified secondaries. */
    fun emails(): List<String> = listOf(email) + secondaryEmails.filterValues { it }.keys
}

class Draft(
    val id: String, val item: JsonObject, val kind: String, val product: JsonObject?,
    val title: String, val place: String?, val startDate: String?, val endDate: String?, val startTime: String?,
    val guests: Int?, val total: Double, val payNow: Double?, val payLater: Double?, val mode: String,
    val transport: JsonObject?, val operatorId: String?, val rows: List<JsonObject> = emptyList(),
)

class Booking(
    val ref: String, val vertical: String, val title: String, val place: String?,
    var startDate: String?, val endDate: String?, var startTime: String?, var guests: Int?,
    var total: Double, var deposit: Double?, var status: String,
) {
    var ownerId: String? = null
    var email: String? = null
    var phone: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var message: String? = null
    var productKind: String? = null
    var productSlug: String? = null
    var productId: String? = null
    var operatorId: String? = null
    var imageUrl: String? = null
    var paid = 0.0
    var respondBy: Instant? = null
    var createdAt: Instant = now()
    var draftId: String? = null
    var tenderJobId: String? = null
    var rentalKind: String? = null
    var driverThreadId: String? = null
    var operatorThreadId: String? = null
    var flightNumber: String? = null
    var pickupAddress: String? = null
    var dropoffAddress: String? = null
    var fromSlug: String? = null
    var toSlug: String? = null
    var vehicle: String? = null
    var addons: List<JsonObject> = emptyList()
    var details: List<JsonObject> = emptyList()
    var review: JsonObject? = null
    var handovers: List<JsonObject> = emptyList()
    var trackToken: String = token(12)
    /** Rental contract steps. */
    var licence: JsonObject? = null
    val documents = LinkedHashMap<String, Instant>()
    var signedAt: String? = null
    var signerName: String? = null
    var contractVersion: String? = null
    val contacts: List<String> get() = listOfNotNull(email, phone)
    val balance: Double get() = money(total - paid)
    fun start(): Instant? = date(startDate)?.let { ZonedDateTime.of(it, LocalTime.parse(startTime ?: "00:00"), ROME).toInstant() }
    fun isPast(): Boolean = (date(endDate ?: startDate) ?: LocalDate.MAX) < today() ||
        status in setOf("completed", "cancelled", "refunded", "expired", "no_show", "declined")
}

class Payment(val id: String, val kind: String, val amount: Double, val ref: String?) {
    var status = "requires_payment_method"
    var guestToken: String? = null
    var tenderJobId: String? = null
    var requestId: String? = null
    var groupId: String? = null
    val clientSecret = "${id}_secret_${token(12)}"
    val customerId = "cus_" + token(9)
    val expiresAt: Instant = now().plusSeconds(30 * 60)
}

class Message(val id: String, val sender: String, val senderName: String?, val body: String, val kind: String = "text") {
    val createdAt: Instant = now()
}

class Conversation(
    val id: String, val kind: String, val title: String, val subtitle: String?, val ref: String?,
    val ownerId: String?, val guestToken: String? = null, val jobId: String? = null,
) {
    val messages = mutableListOf<Message>()
    var closed = false
    /** Id of the last message the traveller has read. */
    var travellerReadUpTo: String? = null
}

class PushToken(val token: String, val userId: String?, val jobId: String?, val platform: String?)

class Offer(val offerId: String, val operatorId: String, var total: Double, val vehicleType: String, val vehicleName: String?) {
    var priceToken: Double = total
    var cancelled = false
    val deposit: Double get() = money(total * 0.3)
}

class Tender(val jobId: String, val kind: String, var body: JsonObject, val ownerId: String?, val guestToken: String?) {
    var status = "collecting"
    val createdAt: Instant = now()
    var windowEndsAt: Instant = now().plusSeconds(15 * 60)
    var editsLeft = 2
    var ref: String? = null
    var paymentId: String? = null
    var relaunchedAs: String? = null
    val offers = mutableListOf<Offer>()
    var cancelReason: String? = null
    var acceptedOfferId: String? = null
}

// ---- the store -------------------------------------------------------------------------------------

class Store(val seed: JsonObject, val base: () -> String) {
    val auth = Auth(this)
    lateinit var catalogue: Catalogue
    val drafts = LinkedHashMap<String, Draft>()
    val bookings = LinkedHashMap<String, Booking>()
    val payments = LinkedHashMap<String, Payment>()
    val tenders = LinkedHashMap<String, Tender>()
    val conversations = LinkedHashMap<String, Conversation>()
    val reviews = mutableListOf<JsonObject>()
    val pushTokens = mutableListOf<PushToken>()
    val clicks = mutableListOf<JsonObject>()
    val quotes = mutableListOf<JsonObject>()
    /** Files served under /files/... as PDFs: path -> text. */
    val documents = LinkedHashMap<String, String>()
    /** Contact verification codes: "phone:+39..." / "email:a@b.c" -> (code, expiry). */
    val contactCodes = HashMap<String, Pair<String, Instant>>()
    /** Failed lookups per ref, for the 429 on guessing. */
    val lookupFails = HashMap<String, MutableList<Instant>>()
    /** Link-flow requests (pay links, last minute, balances, groups), from the seed. */
    val requests = LinkedHashMap<String, JsonObject>()
    private var seq = 1000
    /** Review tokens -> booking ref. */
    val reviewTokens = HashMap<String, String>()
    /** Guest tokens issued by link payments -> request id. */
    val linkGuests = HashMap<String, String>()
    /** Seeded bookings that belong to an account (by email) once that account signs in. */
    val pendingOwners = HashMap<String, String>()

    var config: JsonObject = seed["config"]!!.jsonObject
    val products: List<JsonObject> = seed["products"].objs
    val destinations: List<JsonObject> = seed["destinations"].objs
    val locations: List<JsonObject> = seed["transferLocations"].objs
    val operators: List<JsonObject> = seed["operators"].objs

    init {
        seed["requests"].objs.forEach { r ->
            requests[r["requestId"].s!!] = r.minus("inDays", extra = mapOf("date" to r["inDays"].i?.let { today().plusDays(it.toLong()).toString() }))
        }
        seed["bookings"].objs.forEach { seedBooking(it) }
    }

    /** Gives [u] the seeded bookings that name their email as owner. */
    fun adoptSeeded(u: User) {
        pendingOwners.filterValues { it.equals(u.email, true) }.keys.forEach { bookings[it]?.ownerId = u.id; pendingOwners.remove(it) }
    }

    fun nextRef(prefix: String = "SV"): String = "$prefix-${++seq}${digits(2)}"
    fun nextId(prefix: String): String = "$prefix${++seq}"

    /** Replaces "media:NAME" and "file:PATH" strings by absolute URLs of this server. */
    fun absolute(e: JsonElement): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { absolute(it.value) })
        is JsonArray -> JsonArray(e.map { absolute(it) })
        is JsonPrimitive -> if (e.isString && e.content.startsWith("media:")) JsonPrimitive("${base()}/media/${e.content.substring(6)}.png")
            else if (e.isString && e.content.startsWith("file:")) JsonPrimitive("${base()}/files/${e.content.substring(5)}") else e
        else -> e
    }

    // ---- lookups -----------------------------------------------------------------------------------

    fun product(kind: String?, slugOrId: String): JsonObject? = products.firstOrNull {
        (kind == null || it["kind"].s == kind) && (it["slug"].s == slugOrId || it["id"].s == slugOrId)
    }
    fun operator(idOrSlug: String?): JsonObject? = operators.firstOrNull { it["id"].s == idOrSlug || it["slug"].s == idOrSlug }
    fun location(slug: String?): JsonObject? = locations.firstOrNull { it["slug"].s == slug }
    fun destination(slug: String?): JsonObject? = destinations.firstOrNull { it["slug"].s == slug }
    /** A place slug (destination, transfer location or port) as {slug, name}. */
    fun placeRef(slug: String?): JsonObject? {
        val d = destination(slug) ?: location(slug) ?: return null
        return jo("slug" to d["slug"].s, "name" to d["name"].s, "shortName" to d["shortName"].s)
    }
    /** The destination a place lies in (a location names its destination). */
    fun destinationOf(slug: String?): String? = destination(slug)?.get("slug").s ?: location(slug)?.get("destination").s

    /** The booking, if it belongs to [user] (404 otherwise). */
    fun ownBooking(ref: String, user: User): Booking =
        bookings[ref]?.takeIf { it.ownerId == user.id } ?: notFound("booking")

    fun contactMatches(b: Booking, contact: String): Boolean {
        val c = contact.trim()
        if (c.contains('@')) return b.email.equals(c, ignoreCase = true)
        val digits = c.filter { it.isDigit() }
        return digits.length >= 6 && b.phone?.filter { it.isDigit() }?.endsWith(digits.takeLast(9)) == true
    }

    fun lastContactCode(contact: String): String? =
        contactCodes["email:${contact.lowercase()}"]?.first ?: contactCodes["phone:$contact"]?.first

    fun markPaid(paymentId: String) {
        val p = payments[paymentId] ?: return
        p.status = "succeeded"
        paymentSucceeded(p)
    }

    /** Applies a paid payment to what it pays for. */
    fun paymentSucceeded(p: Payment) {
        p.ref?.let { bookings[it] }?.let { b ->
            b.paid = money(b.paid + p.amount)
            if (b.status in setOf("awaiting_deposit", "pending_request")) b.status = "confirmed"
        }
        p.tenderJobId?.let { tenders[it] }?.let { it.status = "confirmed" }
        p.requestId?.let { requests[it] }?.let { r ->
            requests[r["requestId"].s!!] = r.minus("state", extra = mapOf("state" to "paid",
                "paid" to (r["paid"].d ?: 0.0) + p.amount))
        }
        p.groupId?.let { g -> requests.values.filter { it["groupId"].s == g }.forEach { r ->
            requests[r["requestId"].s!!] = r.minus("state", "paid", extra = mapOf("state" to "paid", "paid" to (r["deposit"].d ?: 0.0))) } }
    }

    fun newPayment(kind: String, amount: Double, ref: String?): Payment =
        Payment("pay_" + token(10), kind, money(amount), ref).also { payments[it.id] = it }

    fun paymentSetup(p: Payment): JsonObject = jo(
        "paymentId" to p.id, "kind" to p.kind, "amount" to p.amount, "amountCents" to Math.round(p.amount * 100),
        "currency" to "EUR", "captureMethod" to (if (p.kind == "deposit" && p.tenderJobId != null) "manual" else "automatic"),
        "customerId" to p.customerId, "customerSessionClientSecret" to "cuss_" + token(12) + "_secret",
        "expiresAt" to iso(p.expiresAt), "ref" to p.ref,
    )

    fun paymentStatus(p: Payment): JsonObject = jo(
        "paymentId" to p.id, "status" to p.status, "ref" to p.ref,
        "bookingStatus" to p.ref?.let { bookings[it]?.status },
    )

    /** The seed's bookings, with dates relative to today (startInDays). */
    private fun seedBooking(o: JsonObject) {
        val start = today().plusDays((o["startInDays"].i ?: 0).toLong())
        val b = Booking(o["ref"].s!!, o["vertical"].s!!, o["title"].s!!, o["place"].s, start.toString(),
            o["nights"].i?.let { start.plusDays(it.toLong()).toString() }, o["startTime"].s, o["guests"].i,
            o["total"].d ?: 0.0, o["deposit"].d, o["status"].s!!)
        b.email = o["email"].s; b.phone = o["phone"].s; b.firstName = o["firstName"].s; b.lastName = o["lastName"].s
        b.productSlug = o["product"].s; b.productKind = o["productKind"].s; b.operatorId = o["operator"].s
        b.productId = b.productSlug?.let { product(b.productKind, it)?.get("id").s }
        b.paid = o["paid"].d ?: 0.0; b.imageUrl = o["imageUrl"].s; b.rentalKind = o["rentalKind"].s
        b.fromSlug = o["from"].s; b.toSlug = o["to"].s; b.vehicle = o["vehicle"].s; b.flightNumber = o["flightNumber"].s
        b.handovers = o["handovers"].objs
        o["trackToken"].s?.let { b.trackToken = it }
        if (o["owner"].s != null) pendingOwners[b.ref] = o["owner"].s!!
        b.createdAt = now().minusSeconds(86400L * 10)
        bookings[b.ref] = b
    }

    // ---- trips ---------------------------------------------------------------------------------------

    fun tripSummary(b: Booking): JsonObject {
        val tender = b.tenderJobId?.let { tenders[it] }
        val driver = if (b.vertical == "transfer" && b.status in setOf("driver_assigned", "completed"))
            operator(b.operatorId)?.let { jo("displayName" to it["driverName"].s, "rating" to it["rating"].d, "avatarUrl" to it["avatar"].s) } else null
        return jo(
            "ref" to b.ref, "vertical" to b.vertical, "status" to b.status, "title" to b.title, "place" to b.place,
            "startDate" to b.startDate, "endDate" to b.endDate, "startTime" to b.startTime,
            "startsAt" to b.start()?.let { iso(it) }, "guests" to b.guests, "imageUrl" to b.imageUrl,
            "isPast" to b.isPast(), "driver" to driver, "vehicle" to vehicle(b),
            "flightNumber" to b.flightNumber, "total" to b.total, "paidAmount" to b.paid,
            "review" to b.review?.let { jo("rating" to it["rating"].i) }, "respondBy" to b.respondBy?.let { iso(it) },
            "tender" to tender?.let { jo("jobId" to it.jobId, "offerCount" to it.offers.count { o -> !o.cancelled }) },
            "addons" to b.addons, "details" to b.details, "rentalKind" to b.rentalKind,
            "rentalDocumentsTodo" to (b.vertical == "scooter" && !b.isPast() && (b.licence == null || b.documents.size < 2)),
        )
    }

    /** The booking's car as its operator names it (name and plate), else the vehicle class. */
    fun vehicle(b: Booking): JsonObject? = b.vehicle?.let { v ->
        val car = operator(b.operatorId)?.get("cars").o?.get(v).o
        jo("name" to (car?.get("name").s ?: v), "plate" to car?.get("plate").s)
    }

    fun preview(b: Booking): JsonObject = jo(
        "ref" to b.ref, "vertical" to b.vertical, "title" to b.title, "startDate" to b.startDate,
        "startTime" to b.startTime, "guests" to b.guests, "status" to b.status, "paidAmount" to b.paid, "total" to b.total,
    )

    /** Bookings made under one of [user]'s verified contacts that are not theirs yet. */
    fun claimable(user: User): List<Booking> = bookings.values.filter { b ->
        b.ownerId == null && (user.emails().any { it.equals(b.email, true) } ||
            (user.phoneVerified && user.phone != null && b.phone != null && contactMatches(b, user.phone!!)))
    }
}
