/*
 * STAND-IN: a small working replacement of the app's backend and of its GoTrue sign-in service,
 * for local runs and in-process tests. Not the real backend. It binds 127.0.0.1 only, keeps its
 * state in memory and seeds it from stubs/server/seed.json. Paths follow /work/notes/paths.md.
 *
 * Start it: see main() below (README names the command). Tests: StubServer().start() ... stop().
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** An error answer: status, the `code` the app maps, and for 429 the Retry-After seconds. */
class ApiFail(val status: Int, val code: String = "", message: String = code, val retryAfter: Int? = null,
              val body: JsonObject? = null) : RuntimeException(message)

fun fail(status: Int, code: String = "", message: String = code): Nothing = throw ApiFail(status, code, message)
fun badRequest(code: String): Nothing = fail(400, code)
fun notFound(what: String = "not_found"): Nothing = fail(404, "not_found", what)
fun conflict(code: String): Nothing = fail(409, code)

/** One incoming request, as the handlers see it. */
class Call(
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: JsonObject,
    private val store: Store,
) {
    fun p(name: String): String = params.getValue(name)
    fun q(name: String): String? = query[name]
    fun qInt(name: String): Int? = query[name]?.toIntOrNull()
    fun header(name: String): String? = headers[name.lowercase()]
    fun str(name: String): String? = (body[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    fun need(name: String): String = str(name)?.takeIf { it.isNotBlank() } ?: badRequest("invalid_params")
    val locale: String get() = header("accept-language")?.take(2)?.lowercase() ?: "en"
    val guestToken: String? get() = header("x-bk-guest-token")?.takeIf { it.isNotBlank() }
    val bearer: String? get() = header("authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()

    /** The signed-in user: a missing, unknown or expired access token answers 401. */
    val user: User get() = store.auth.userFor(bearer) ?: fail(401, "unauthorized")
    /** The user when a token was sent (401 if it is bad), null when none was sent. */
    val userOrNull: User? get() = if (bearer == null) null else user
}

private typealias Handler = (Call) -> JsonElement?

private class Route(val method: String, pattern: String, val handler: Handler) {
    private val parts = pattern.trim('/').split('/')
    /** Literal segments win over {params}: links/pay/book before links/pay/{requestId}. */
    val literals = parts.count { !it.startsWith("{") }
    fun match(method: String, segs: List<String>): Map<String, String>? {
        if (method != this.method || segs.size != parts.size) return null
        val out = HashMap<String, String>()
        for (i in parts.indices) {
            val p = parts[i]
            if (p.startsWith("{")) out[p.trim('{', '}')] = segs[i] else if (p != segs[i]) return null
        }
        return out
    }
}

/** A tiny router: method + path pattern with {params}. */
class Router {
    private val routes = ArrayList<Route>()
    fun get(pattern: String, h: (Call) -> JsonElement?) { routes += Route("GET", pattern, h) }
    fun post(pattern: String, h: (Call) -> JsonElement?) { routes += Route("POST", pattern, h) }
    internal fun find(method: String, segs: List<String>): Pair<Handler, Map<String, String>>? {
        for (r in routes.sortedByDescending { it.literals }) r.match(method, segs)?.let { return r.handler to it }
        return if (routes.any { it.match(if (method == "GET") "POST" else "GET", segs) != null }) {
            { _: Call -> fail(405, "method_not_allowed") } to emptyMap()
        } else null
    }
}

class StubServer(private val port: Int = 0, seedPath: String = "stubs/server/seed.json") {
    /** All state; tests read it through the accessors below. */
    val store = Store(Json.parseToJsonElement(File(seedPath).readText()).jsonObject) { baseUrl }
    private val router = Router().also { r ->
        authRoutes(r, store); catalogueRoutes(r, store); accountRoutes(r, store)
        messageRoutes(r, store); tenderRoutes(r, store); linkRoutes(r, store)
    }
    private var server: HttpServer? = null

    val baseUrl: String get() = "http://127.0.0.1:${server?.address?.port ?: port}"

    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> serve(ex) }
        s.executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.start()
        server = s
        return this
    }

    fun stop() { server?.stop(0); server = null }

    // ---- in-process accessors for tests -------------------------------------------------------

    /** The last sign-in (or contact verification) code sent to [email] or phone. */
    fun lastCode(email: String): String? = synchronized(store) { store.auth.lastCode(email) ?: store.lastContactCode(email) }
    /** Makes every access token issued so far expired; the next signed-in call answers 401. */
    fun expireAccessTokens() = synchronized(store) { store.auth.expireAccessTokens() }
    /** Marks a payment as paid (tests only: the Stripe stand-in always answers unpaid). */
    fun markPaid(paymentId: String) = synchronized(store) { store.markPaid(paymentId) }
    val bookings: List<Booking> get() = synchronized(store) { store.bookings.values.toList() }
    val reviews: List<JsonObject> get() = synchronized(store) { store.reviews.toList() }
    val pushTokens: List<PushToken> get() = synchronized(store) { store.pushTokens.toList() }
    val messages: List<Message> get() = synchronized(store) { store.conversations.values.flatMap { it.messages } }
    val conversations: List<Conversation> get() = synchronized(store) { store.conversations.values.toList() }
    val tenders: List<Tender> get() = synchronized(store) { store.tenders.values.toList() }
    val users: List<User> get() = synchronized(store) { store.auth.users.values.toList() }
    val clicks: List<JsonObject> get() = synchronized(store) { store.clicks.toList() }
    val drafts: Map<String, Draft> get() = synchronized(store) { store.drafts.toMap() }

    // ---- HTTP ---------------------------------------------------------------------------------

    private fun serve(ex: HttpExchange) {
        try {
            val uri = ex.requestURI
            val segs = uri.rawPath.trim('/').split('/').filter { it.isNotEmpty() }.map { dec(it) }
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('='); dec(k) to dec(it.substringAfter('=', ""))
            }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            if (segs.firstOrNull() == "media") return media(ex, segs.last())
            if (segs.firstOrNull() == "files") return file(ex, segs.drop(1))
            val (handler, params) = router.find(ex.requestMethod, segs) ?: throw ApiFail(404, "not_found")
            val body = if (raw.isBlank()) JsonObject(emptyMap()) else
                runCatching { Json.parseToJsonElement(raw) as JsonObject }.getOrElse { badRequest("invalid_json") }
            val call = Call(ex.requestMethod, uri.rawPath, params, query, headers, body, store)
            val out = synchronized(store) { handler(call) }
            if (out == null) send(ex, 204, null) else send(ex, 200, out)
        } catch (f: ApiFail) {
            f.retryAfter?.let { ex.responseHeaders.add("Retry-After", it.toString()) }
            send(ex, f.status, f.body ?: buildJsonObject { put("code", f.code); put("message", f.message ?: f.code) })
        } catch (t: Throwable) {
            System.err.println("[stub-server] ${ex.requestMethod} ${ex.requestURI}: $t")
            send(ex, 500, buildJsonObject { put("code", "server_error"); put("message", t.toString()) })
        } finally {
            ex.close()
        }
    }

    private fun dec(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

    private fun send(ex: HttpExchange, status: Int, body: JsonElement?) {
        if (body == null) { ex.sendResponseHeaders(status, -1); return }
        val bytes = store.absolute(body).toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** Placeholder pictures: one solid colour per name, as a tiny PNG (no art is drawn or fetched). */
    private fun media(ex: HttpExchange, name: String) {
        val out = png(name.removeSuffix(".png").hashCode())
        ex.responseHeaders.add("Content-Type", "image/png")
        ex.sendResponseHeaders(200, out.size.toLong()); ex.responseBody.write(out)
    }

    /** Documents (vouchers, contracts, reports) as one-page PDFs made from the stored text. */
    private fun file(ex: HttpExchange, segs: List<String>) {
        val text = store.documents[segs.joinToString("/")] ?: run {
            ex.sendResponseHeaders(404, -1); return
        }
        val out = pdf(text)
        ex.responseHeaders.add("Content-Type", "application/pdf")
        ex.sendResponseHeaders(200, out.size.toLong()); ex.responseBody.write(out)
    }
}

/** An 8x6 PNG of one colour picked from [seed] (mid saturation, light enough for dark text). */
internal fun png(seed: Int): ByteArray {
    val (w, h) = 8 to 6
    val rgb = byteArrayOf((120 + (seed and 0x7F)).toByte(), (120 + (seed shr 8 and 0x7F)).toByte(), (120 + (seed shr 16 and 0x7F)).toByte())
    val raw = java.io.ByteArrayOutputStream()
    repeat(h) { raw.write(0); repeat(w) { raw.write(rgb) } }
    fun chunk(out: java.io.ByteArrayOutputStream, type: String, data: ByteArray) {
        val d = java.io.DataOutputStream(out); d.writeInt(data.size)
        val td = type.toByteArray() + data; d.write(td)
        d.writeInt(java.util.zip.CRC32().apply { update(td) }.value.toInt())
    }
    val out = java.io.ByteArrayOutputStream()
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    val ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array()
    chunk(out, "IHDR", ihdr)
    val z = java.io.ByteArrayOutputStream().also { java.util.zip.DeflaterOutputStream(it).use { d -> d.write(raw.toByteArray()) } }.toByteArray()
    chunk(out, "IDAT", z); chunk(out, "IEND", ByteArray(0))
    return out.toByteArray()
}

/**
 * A minimal one-page PDF holding [text], one line per row, in Helvetica with WinAnsiEncoding (windows-1252):
 * an arrow, which that encoding lacks, is written "->".
 */
internal fun pdf(text: String): ByteArray {
    val lines = text.replace("→", "->").lines().joinToString("") { "(" + it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj T* " }
    val stream = "BT /F1 11 Tf 14 TL 50 780 Td $lines ET"
    val objs = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
    )
    val sb = StringBuilder("%PDF-1.4\n"); val offs = ArrayList<Int>()
    objs.forEachIndexed { i, o -> offs += sb.length; sb.append("${i + 1} 0 obj\n$o\nendobj\n") }
    val xref = sb.length
    sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
    offs.forEach { sb.append(String.format("%010d 00000 n \n", it)) }
    sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return sb.toString().toByteArray(charset("windows-1252"))
}

/** Serves until killed: `main [port]` (default 8787). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8787
    val seed = args.getOrNull(1) ?: "stubs/server/seed.json"
    val s = StubServer(port, seed).start()
    println("[stub-server] listening on ${s.baseUrl}")
    Thread.currentThread().join()
}
