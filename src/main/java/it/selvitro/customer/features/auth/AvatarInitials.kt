/*
 * Turns a name and email, either of which may be missing, into short uppercase initials for the
 * avatar chip.
 */
package it.selvitro.customer.features.auth

/**
 * Derives the chip text from the first letters of up to two words of the name, falling back to
 * the first letter of the email, then to a bullet.
 */
object AvatarInitials {
    fun of(name: String?, email: String?): String {
        // Example: "  ada  lovelace byron" keeps "ada" and "lovelace" and gives "AL".
        val fromName = (name ?: "")
            .split(' ')
            .filter { it.isNotBlank() }
            .take(2)
            .map { it.trim().first().uppercase() }
            .joinToString("")
        if (fromName.isNotEmpty()) return fromName
        // A blank or null email falls through to the bullet.
        val fromEmail = email?.trim()?.firstOrNull()?.uppercase()
        return fromEmail ?: "•"
    }
}
