/*
 * Holds a traveler's account profile as a serializable record, with optional name and contact
 * fields, sign-in providers and extra emails. Two computed properties build display text from the
 * stored names.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
data class TravelerProfile(
    val id: String,
    val email: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val phone: String? = null,
    val phoneVerified: Boolean,
    val country: String? = null,
    @Serializable(with = TolerantUrlSerializer::class) val avatarUrl: String? = null,
    val providers: List<String>,
    val isPrivateRelay: Boolean,
    val secondaryEmails: List<SecondaryEmail>,
) {
    @Serializable
    data class SecondaryEmail(val email: String, val verified: Boolean)

    /**
     * Trims each name part and drops blank ones, so firstName "  " with lastName "Rossi" gives
     * "Rossi"; null when nothing remains.
     */
    val displayName: String?
        get() = listOfNotNull(firstName, lastName)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .takeIf { it.isNotEmpty() }

    /**
     * Initials for the avatar fallback: first+last name initial, else the email initial,
     * else '•'.
     */
    val initials: String
        get() {
            // A name that is blank after trimming adds no initial.
            val fromName = listOfNotNull(firstName, lastName)
                .mapNotNull { it.trim().firstOrNull()?.toString()?.uppercase() }
            // For "ada" and "lovelace" this yields "AL".
            if (fromName.isNotEmpty()) return fromName.joinToString("")
            val fromEmail = email?.firstOrNull()?.toString()?.uppercase()
            return fromEmail ?: "•"
        }
}
