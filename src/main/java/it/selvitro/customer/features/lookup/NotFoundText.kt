package it.selvitro.customer.features.lookup

import it.selvitro.customer.R
import it.selvitro.customer.app.Strings

/** Not-found body copy. */
internal object NotFoundText {
    /** The not-found message for the attempted [ref] and [contact]. */
    fun message(ref: String, contact: String, s: Strings): String =
        s.get(R.string.notfound_message, ref, contact)
}
