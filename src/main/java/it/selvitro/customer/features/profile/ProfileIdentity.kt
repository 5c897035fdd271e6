/*
 * Derives the header's initials, title and secondary line. Each field comes from the profile first
 * and the session account second, and blank values count as missing.
 */
package it.selvitro.customer.features.profile

import it.selvitro.customer.api.TravelerProfile
import it.selvitro.customer.auth.SessionStore

/**
 * What the profile header shows for the current customer, as pure rules over the two of their
 * records that hold a name and an address.
 *
 * The profile wins when present; the session account fills in whatever the profile lacks.
 */
object ProfileIdentity {
    data class Shown(
        /** Up to two letters shown in the avatar, or a bullet when nothing is known. */
        val initials: String,
        /** The customer's name, or their email when no name is known. */
        val title: String,
        /** Secondary line. Null when there is nothing to repeat. */
        val email: String?,
    )

    fun of(profile: TravelerProfile?, account: SessionStore.Account?): Shown {
        val email = profile?.email?.clean() ?: account?.email?.clean()
        val name = profile?.displayName?.clean() ?: account?.fullName?.clean()

        return Shown(
            initials = when {
                // Any non-null profile displayName, even a blank one, uses the profile's own
                // initials rather than initials derived from the account name.
                profile?.displayName != null -> profile.initials
                // For example, "anna  maria rossi" gives AM, because the empty pieces left by the
                // double space are dropped.
                name != null -> name.split(" ").filter { it.isNotEmpty() }
                    .take(2).joinToString("") { it.first().uppercase() }
                email != null -> email.firstOrNull()?.uppercase() ?: "•"
                else -> "•"
            },
            title = name ?: email.orEmpty(),
            email = email.takeIf { name != null },
        )
    }

    /**
     * Trims the string and turns a blank one into null, so ?: falls through to the next source.
     */
    private fun String.clean(): String? = trim().takeIf { it.isNotEmpty() }
}
