/*
 * Maps href strings to typed link targets and finds the clickable spans of body text. ranges walks
 * the link list and looks for each link's text at or after the end of the previous match. It keeps
 * a span only when target resolves the href, but an unresolved href still moves the search cursor
 * forward.
 */
package it.selvitro.customer.features.legal

import it.selvitro.customer.api.LegalDocument

/**
 * Links in-app dei testi legali. Tre tipi di href riconosciuti:
 *  - `selvitro-app://legal/<doc>#<section>` -> documento legale interno,
 *  - `mailto:` / `tel:` -> indirizzo e-mail / numero di telefono.
 * Ogni altro href NON è cliccabile. Funzioni pure.
 */
object LegalLinks {

    private const val APP_PREFIX = "selvitro-app://legal/"
    val DOCS = listOf("terms", "privacy", "cookies", "transfer-terms")

    sealed interface Target {
        data class Doc(val doc: String, val section: String?) : Target
        data class Mail(val address: String) : Target
        data class Phone(val number: String) : Target
    }

    fun target(href: String): Target? = when {
        href.startsWith(APP_PREFIX) -> {
            val path = href.removePrefix(APP_PREFIX)
            val doc = path.substringBefore('#')
            if (doc in DOCS) Target.Doc(doc, path.substringAfter('#', "").ifEmpty { null }) else null
        }
        href.startsWith("mailto:") ->
            href.removePrefix("mailto:").substringBefore('?')
                .takeIf { it.contains('@') }?.let(Target::Mail)
        href.startsWith("tel:") -> href.removePrefix("tel:").takeIf { it.isNotBlank() }?.let(Target::Phone)
        else -> null
    }

    /**
     * Range cliccabili di [text] dato l'elenco dei link: ogni link porta un `text`, e il suo
     * `href` vale solo se mappabile. Ricerca sequenziale (i link compaiono nell'ordine del
     * testo); un `text` assente dal corpo si salta.
     */
    fun ranges(text: String, links: List<LegalDocument.Link>): List<Pair<IntRange, Target>> {
        val out = mutableListOf<Pair<IntRange, Target>>()
        var from = 0
        for (link in links) {
            if (link.text.isEmpty()) continue
            // Example: in "See terms and terms", two links with text "terms" match at 4 and 14,
            // because the second search starts at 9.
            val at = text.indexOf(link.text, from)
            if (at < 0) continue
            from = at + link.text.length
            target(link.href)?.let { out += (at until from) to it }
        }
        return out
    }
}
