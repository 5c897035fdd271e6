/*
 * Builds the URI strings handed to the dialer, WhatsApp, maps, mail, share and store apps, and
 * launches an intent through open. The builders are plain string functions. They return null when
 * the input has nothing usable, so callers can decide whether to offer the action at all.
 * whatsappBase and storeUrl check a server-supplied URL against a fixed scheme and host before
 * using it. whatsappUrl then puts the message text onto the chosen base.
 */
package it.selvitro.customer.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import java.net.URLEncoder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Pure builders for the handoffs to native apps (dialer, WhatsApp, maps, mail,
 * share/browser). User-supplied pieces are encoded (as a query parameter or via
 * [URLEncoder]) so apostrophes/&/#/spaces are safe. Side-effecting [open] is
 * separate from the builders so they stay JVM-testable.
 */
object ExternalLinks {

    // Server-supplied WhatsApp URLs are opened by reference, so only the real
    // WhatsApp deep-link hosts are honoured; anything else uses the fallback below.
    private val WHATSAPP_HOSTS = setOf("wa.me", "api.whatsapp.com")

    private const val FALLBACK_WHATSAPP_URL = "https://wa.me/390000000000"

    /** `tel:` Dialer URI; null if there's no dialable content. */
    fun phoneUri(phone: String): String? {
        // Keeps only digits and plus signs, so "+1 (555) 010-2030" becomes "+15550102030".
        // Separators and letters are dropped rather than rejected.
        val cleaned = phone.filter { it.isDigit() || it == '+' }
        // Input with no digit or plus, such as "n/a" or "", yields null.
        return if (cleaned.isNotEmpty()) "tel:$cleaned" else null
    }

    /**
     * WhatsApp handoff. The [text] is set as the `text` query parameter of [base]
     * (replacing any existing one); if [base] can't be parsed it is returned as is.
     */
    fun whatsappUrl(base: String, text: String): String =
        base.toHttpUrlOrNull()
            ?.newBuilder()
            ?.setQueryParameter("text", text)
            ?.build()
            ?.toString()
            ?: base

    /**
     * The base a Contact-support control opens, trusting the server-supplied URL only when it
     * parses as an `https` URL on one of [WHATSAPP_HOSTS]. Anything else (another host, an
     * `http` URL, a different scheme, or no URL at all) falls back to [FALLBACK_WHATSAPP_URL].
     */
    fun whatsappBase(fromServer: String?): String {
        // Trimming first lets a value with surrounding whitespace still parse. Malformed strings
        // and non-HTTP schemes parse to null and reach the fallback.
        val parsed = fromServer?.trim()?.toHttpUrlOrNull()
        return parsed
            ?.takeIf { it.scheme == "https" && it.host in WHATSAPP_HOSTS }
            ?.toString()
            ?: FALLBACK_WHATSAPP_URL
    }

    /**
     * `geo:` URI for a maps handoff. Coordinates with a label pin the exact spot
     * (`geo:lat,lng?q=lat,lng(Name)`); coordinates alone drop a pin; a label alone
     * searches (`geo:0,0?q=Name`). Returns null when there's nothing to map. The
     * label is percent-encoded by [encode].
     */
    fun geoUri(lat: Double?, lng: Double?, label: String?): String? {
        // A blank or whitespace-only label counts as no label.
        val trimmed = label?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            // Both coordinates are required. For example, lat 45.0, lng 9.5 and label "Caffè
            // Rossi" give "geo:45.0,9.5?q=45.0,9.5(Caff%C3%A8%20Rossi)".
            lat != null && lng != null ->
                "geo:$lat,$lng?q=$lat,$lng${trimmed?.let { "(${encode(it)})" }.orEmpty()}"
            // With no coordinates, 0,0 is used as the centre and the label becomes the search
            // query.
            trimmed != null -> "geo:0,0?q=${encode(trimmed)}"
            else -> null
        }
    }

    /**
     * URLEncoder writes a space as "+". A literal "+" is already encoded as "%2B", so this replace
     * only turns encoded spaces into "%20".
     */
    private fun encode(text: String): String =
        URLEncoder.encode(text, Charsets.UTF_8.name()).replace("+", "%20")

    /** `mailto:` URI for a support/contact address; null if blank. */
    fun mailUri(address: String): String? {
        // Only trimmed, not format-checked, so any non-blank text becomes a mailto URI.
        val e = address.trim()
        return if (e.isNotEmpty()) "mailto:$e" else null
    }

    /**
     * HTTPS link to a web page for sharing; non-English languages get a
     * language prefix in the path.
     */
    fun shareUrl(page: String, language: String): String {
        // Any language other than exactly "en" gets a prefix: "it" with page "help" gives path
        // "/it/help". Both values are inserted verbatim.
        val localePath = if (language == "en") "" else "/$language"
        return "https://web.example$localePath/$page"
    }

    /** Play Store URL; the server-supplied one is used only if it is an https Play Store link. */
    fun storeUrl(fromServer: String?): String {
        // Anything else (`http:`, another scheme or host) falls back to the app's own Play listing.
        val parsed = fromServer?.trim()?.toHttpUrlOrNull()
        // Exact host match; an "http" link or any other host gets the fixed listing URL.
        return when {
            parsed != null && parsed.scheme == "https" && parsed.host == "play.google.com" ->
                parsed.toString()
            else ->
                "https://play.google.com/store/apps/details?id=it.selvitro.app"
        }
    }

    /**
     * Start [intent] safely, degrading gracefully (returns false) when no app can
     * handle it.
     */
    fun open(context: Context, intent: Intent): Boolean =
        try {
            // The new-task flag lets this start from a non-Activity context. addFlags changes the
            // caller's intent object itself.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) {
            // Only a missing handler is caught; other exceptions from startActivity propagate.
            false
        }
}
