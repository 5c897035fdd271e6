/*
 * Builds the explore greeting line from upcoming trips and two name sources, returning null
 * whenever the line should be hidden.
 */
package it.selvitro.customer.features.explore

import it.selvitro.customer.R
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings

/**
 * The conditional greeting on explore: shown once the guest has at least one
 * upcoming booking, no line otherwise.
 */
object ExploreGreeting {

  /**
   * Prefers the profile first name; falls back to the first word of the account's
   * full name. A blank/missing value on both sources returns null (line omitted)
   * rather than empty filler.
   */
  fun greeting(
    upcoming: List<TripSummary>,
    profileFirstName: String?,
    accountFullName: String?,
    s: Strings,
  ): String? {
    if (upcoming.isEmpty()) return null
    // Only the account name is split on single spaces, so " Anna Maria Rossi " yields "Anna"; a
    // blank account name yields an empty word rather than null.
    val fromAccount = accountFullName?.trim()?.split(' ')?.firstOrNull()
    // A first name that trims to empty is skipped just like null, so an empty account word never
    // reaches the greeting.
    val name = listOf(profileFirstName, fromAccount)
      .firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotEmpty) }
      ?: return null
    return s.get(R.string.explore_hi, name)
  }
}
