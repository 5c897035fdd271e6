/*
 * Prepares an email address for display so it wraps at its separators yet stays attached to
 * surrounding text.
 */
package it.selvitro.customer.features.auth

/**
 * An address has nowhere to break, so a long one either stretches the screen or is clipped away.
 *
 * A zero-width space is inserted after each `@` and `.` that is not the last character.
 */

object EmailBreaks {
    private const val ZWSP = '\u200B'
    private const val WJ = "\u2060"   // word joiners keep the address from breaking away from the surrounding text

    fun wrappable(email: String): String = buildString(email.length + 4) {
        email.forEachIndexed { i, ch ->
            append(ch)
            // No break after a trailing separator, so "a@b." gets a break only after the @.
            if ((ch == '@' || ch == '.') && i < email.length - 1) append(ZWSP)
        }
    }

    /**
     * Break points are added only when the address won't fit on one line.
     */
    fun inSentence(email: String, fitsOnALine: Boolean): String =
        WJ + (if (fitsOnALine) email else wrappable(email)) + WJ
}
