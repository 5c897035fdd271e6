/*
 * Detects text layouts whose line breaks cut through a word: the layout form reads each line's end
 * offset and passes the list to the plain form.
 */
package it.selvitro.customer.design

import androidx.compose.ui.text.TextLayoutResult

/**
 * Checks whether the line breaks of a text fall in the middle of a word.
 *
 * The test asks whether any line the layout chose ends between two
 * letters or digits, which does not depend on how wide the text is.
 */
object TextBreaks {
    /**
     * True when any of [lineEnds] breaks [text] WITHIN a word, i.e. the
     * characters on both sides of the break are letters or digits. A break
     * with a space (or hyphen) on either side does not count.
     */
    fun splitsAWord(text: CharSequence, lineEnds: List<Int>): Boolean =
        lineEnds.any { end ->
            end in 1..<text.length && text[end - 1].isLetterOrDigit() && text[end].isLetterOrDigit()
        }

    /** The layout-based form: read the line breaks off a laid-out text. */
    fun splitsAWord(result: TextLayoutResult): Boolean {
        // The layoutInput text is an AnnotatedString, which is a CharSequence.
        val text = result.layoutInput.text
        // Each line end is an exclusive offset, and the last one equals text.length, which the
        // range excludes; for example, "hello world" broken after "hel" gives an end of 3, with
        // letters on both sides, so the result is true.
        return splitsAWord(text, (0 until result.lineCount).map { result.getLineEnd(it) })
    }
}
