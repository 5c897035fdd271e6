/*
 * Parses notification data or intent extras into one of four destinations and rejects any id that
 * fails the ID pattern. The message service copies the KEYS entries into the launch intent, and of
 * reads them back. The screen value is split on '/': its first segment picks the destination and
 * its second segment is the id.
 */
package it.selvitro.customer.push

/**
 * A push tap's destination, decoded from the notification `data` extras into a typed target.
 *
 * IDs are validated before they're used: an id outside [A-Za-z0-9_-]{1,80} is dropped.
 */
sealed interface PushTarget {
    /** Open a specific trip's detail screen. */
    data class Trip(val ref: String) : PushTarget

    /** Open the chat, optionally a specific conversation. */
    data class Chat(val conversationId: String?) : PushTarget

    /** Open a tender job. */
    data class Tender(val jobId: String) : PushTarget

    /** Open the privacy screen. */
    data object Privacy : PushTarget

    companion object {
        /** The extras keys the message service copies from the data into the launch intent. */
        val KEYS: List<String> = listOf("type", "refCode", "screen")

        private val ID = Regex("^[A-Za-z0-9_-]{1,80}$")

        /**
         * `data` extras (or intent extras) → target, or null (unknown / malformed). Routing
         * prefers the `screen` line (messages | trip/<ref> | tender/<id> | privacy); `refCode` fallback.
         */
        fun of(data: Map<String, String?>): PushTarget? {
            val screen = data["screen"]?.trim()?.takeIf { it.isNotEmpty() }
            // refCode is trimmed and must match ID; otherwise it is treated as absent everywhere
            // below.
            val refCode = data["refCode"]?.trim()?.takeIf { it.matches(ID) }
            if (screen != null) {
                val parts = screen.split('/')
                val id = parts.getOrNull(1)?.takeIf { it.matches(ID) }
                // For example, "trip/AB-12" gives Trip("AB-12"), and "trip/bad id" falls back to a
                // valid refCode. "tender/" gives null, "messages" alone gives Chat(null), and an
                // unknown first segment falls through to the refCode fallback.
                when (parts[0]) {
                    "messages" -> return Chat(id)
                    "trip" -> return (id ?: refCode)?.let { Trip(it) }
                    "tender" -> return id?.let { Tender(it) }
                    "privacy" -> return Privacy
                }
            }
            return refCode?.let { Trip(it) } // screen missing/unknown but refCode valid → trip
        }
    }
}
