/*
 * Enumerates profile milestone markers and exposes M2A as the current one.
 */
package it.selvitro.customer.features.profile

/** Profile milestone markers. */
enum class ProfileMilestone {
    M2A, M2B, M2C, M3, M6, M7;
    companion object { val CURRENT = M2A }
}
