/*
 * Maps https URLs on the site's own host to typed DeepLink values. parse first asks
 * TripDocumentsLink for a trip-documents reference. Failing that, it splits the path into segments
 * and reads the decoded query parameters, then tries each route in turn; the first route that
 * matches wins. incoming wraps the result in an IncomingLink, and falls back to a generic Site
 * link for site URLs that match no route.
 */
package it.selvitro.customer.app

import java.net.URI
import java.net.URLDecoder
import kotlin.text.Regex

object DeepLinkRouter {

    // Locale path prefixes; stripped before the discovery-route match so
    // localized pages resolve.
    val localePrefixes = setOf("", "", "", "")

    private val UUID = Regex("")

    private val SHORT = Regex("")

    private val REF = Regex("")

    private val TRACK_TOKEN = Regex("")

    private val SLUG = Regex("")

    private val REVIEW_TOKEN = Regex("")

    /**
     * Any URI syntax error becomes null, so malformed input counts as no link instead of throwing.
     */
    private fun uri(url: String): URI? = try {
        URI(url)
    } catch (e: Exception) {
        null
    }

    fun isSiteUrl(url: String): Boolean {
        val u = uri(url) ?: return false
        val host = u.host?.lowercase() ?: return false
        return u.scheme?.lowercase() == "https" && (host == "site.example" || host == "www.site.example")
    }

    fun parse(url: String): DeepLink? {
        // Only the site's own https host is accepted; lookalike hosts and
        // plain http yield no link.
        if (!isSiteUrl(url)) return null
        // The same string already parsed in isSiteUrl, so this parse succeeds; the null branch
        // only satisfies the type.
        val u = uri(url) ?: return null
        // Trip-documents links are checked before any path pattern, so they take precedence over
        // every route below.
        val tripDocumentsRef = TripDocumentsLink.ref(u.scheme?.lowercase(), u.host?.lowercase(), u.path)
        if (tripDocumentsRef != null) return DeepLink.TripDocuments(tripDocumentsRef)

        // Empty segments from leading, trailing or doubled slashes are dropped, so "/track//a/b/"
        // yields ["track", "a", "b"].
        val segs = u.path.orEmpty().split('/').filter { it.isNotEmpty() }
        // Pairs without '=' or with an empty name are skipped. Only the value is URL-decoded, and
        // names stay raw. For a repeated key, toMap keeps the last value. A malformed percent
        // escape makes URLDecoder throw IllegalArgumentException, which leaves parse.
        val query =
            (u.rawQuery.orEmpty()).split('&').mapNotNull { pair ->
                val i = pair.indexOf('=')
                if (i <= 0) {
                    null
                } else {
                    pair.substring(0, i) to
                        URLDecoder.decode(
                            pair.substring(i + 1),
                            "UTF-8",
                        )
                }
            }.toMap()

        // A query parameter counts only when present and non-empty.
        fun value(key: String): String? = query[key]?.takeIf { it.isNotEmpty() }

        if (segs.size == 2 && segs[0] == "" && SHORT.matches(segs[1])) {
            return DeepLink.ShortLink(segs[1])
        }
        if (segs.size == 2 && segs[0] == "" && REF.matches(segs[1])) {
            return DeepLink.ShortReview(segs[1])
        }
        // Tracking needs exactly three segments. The id is lowercased into a canonical form, while
        // the token is passed on exactly as given.
        if (segs.size == 3 && segs[0] == "track" && UUID.matches(segs[1]) && TRACK_TOKEN.matches(segs[2])) {
            return DeepLink.Tracking(segs[1].lowercase(), segs[2])
        }
        if (segs.size == 4 && segs[0] == "" && segs[1] == "pay" && segs[2] == "" && UUID.matches(segs[3])) {
            return DeepLink.GroupOrder(segs[3].lowercase())
        }
        if (segs.size == 4 && segs[0] == "" && segs[1] == "dispatch-pay" && segs[2] == "" && UUID.matches(segs[3])) {
            val offer = value("offer")?.takeIf { UUID.matches(it) }?.lowercase()
            val selectedOperator = value("operator")?.takeIf { UUID.matches(it) }?.lowercase()
            if (offer == null && selectedOperator == null) return null
            return DeepLink.GroupOffer(
                groupId = segs[3].lowercase(),
                offerId = offer,
                operatorId = selectedOperator,
                priceToken = value("")?.toDoubleOrNull(),
            )
        }
        if (segs.size == 3 && segs[0] == "" && segs[1] == "saldo" && UUID.matches(segs[2])) {
            return DeepLink.Balance(segs[2].lowercase())
        }
        if (segs.size == 2 && segs[0] == "" && segs[1] == "book") {
            // Bound the query length: an absurd query string yields no link.
            val raw = u.rawQuery ?: return null
            if (raw.length > 4096) return null
            if (value("") == null) return null
            return DeepLink.ListedBook(raw)
        }
        if (segs.size == 3 && segs[0] == "" && segs[1] == "pay" && UUID.matches(segs[2])) {
            return DeepLink.Pay(segs[2].lowercase())
        }
        if (segs.size == 3 && segs[0] == "" && segs[1] == "dispatch-pay" && UUID.matches(segs[2])) {
            val offer = value("offer")?.takeIf { UUID.matches(it) } ?: return null
            return DeepLink.DispatchPay(
                jobId = segs[2].lowercase(),
                offerId = offer.lowercase(),
                priceToken = value("")?.toDoubleOrNull(),
            )
        }

        // Discovery pages may carry a locale prefix.
        var ds = segs
        // Only a single leading segment is stripped, and only for the discovery routes below. The
        // earlier routes always see the full path.
        if (ds.firstOrNull()?.let { localePrefixes.contains(it) } == true) ds = ds.drop(1)
        if (ds.size == 2 && ds[0] == "last-minute" && UUID.matches(ds[1])) {
            return DeepLink.LastMinute(ds[1].lowercase())
        }
        if (ds.size == 2 && ds[0] == "operators" && SLUG.matches(ds[1])) {
            return DeepLink.OperatorPage(ds[1])
        }
        if (ds.size == 2 && ds[0] == "reviews" && ds[1] == "new") {
            return value("")
                ?.takeIf { REVIEW_TOKEN.matches(it) }
                ?.let { DeepLink.Review(it) }
        }
        return null
    }

    fun incoming(url: String): IncomingLink? {
        // A site URL that matches no route still yields a Site link carrying the untouched url
        // string. Non-site URLs give null.
        val link = parse(url) ?: if (isSiteUrl(url)) DeepLink.Site(url) else null
        // The original url travels with the link, whichever branch produced it.
        return link?.let { IncomingLink(it, url) }
    }
}
