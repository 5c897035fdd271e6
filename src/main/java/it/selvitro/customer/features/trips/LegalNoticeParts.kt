/*
 * Turns marked notice text into a flat list of NoticePart values that a caller can render as plain
 * text and links. It scans from left to right, taking whichever mark comes first each time.
 */
package it.selvitro.customer.features.trips

/**
 * Splits a mark-delimited legal notice (`\u0001` = terms link, `\u0002` = privacy link)
 * into plain words and tappable links. Pure. Each word is emitted with its trailing
 * whitespace as its own `words` part (a leading whitespace run gets its own part),
 * preserving the exact spacing of the copy.
 */
internal object LegalNoticeParts {
    private const val TERMS_MARK: String = "\u0001"
    private const val PRIVACY_MARK: String = "\u0002"
    val marks: Array<Any> = arrayOf(TERMS_MARK, PRIVACY_MARK)

    fun split(withMarks: String, terms: String, privacy: String): List<NoticePart> {
        val parts = mutableListOf<NoticePart>()
        var rest = withMarks
        while (rest.isNotEmpty()) {
            // Picks the earliest mark still in the text, or null when neither is left.
            val next = listOf(TERMS_MARK, PRIVACY_MARK).map { mark -> mark to rest.indexOf(mark) }
                .filter { it.second >= 0 }
                .minByOrNull { it.second }
            val upTo = next?.second ?: rest.length
            val words = rest.substring(0, upTo)
            // Each word keeps its trailing whitespace, so the copy is preserved verbatim.
            Regex("""\S+\s*|\s+""").findAll(words).forEach { m -> parts += NoticePart.Words(m.value) }
            next?.let {
                parts += if (it.first == TERMS_MARK) NoticePart.Link(terms, "terms") else NoticePart.Link(privacy, "privacy")
                // Each mark is one character long, so +1 skips exactly past it; when no mark
                // remains, the trailing words have already been added and the loop ends.
                rest = rest.substring(it.second + 1)
            }
                ?: break
        }
        return parts
    }
}
