/*
 * Holds the language screen's choice as an immutable value. Toggling follow-system swaps choice
 * between the system locale and the remembered manual pick, and choosing a code leaves follow
 * mode. The companion saver lets Compose keep all three fields across recreation.
 */
package it.selvitro.customer.features.profile

import androidx.compose.runtime.saveable.Saver

/**
 * The language screen's whole decisional state, independent of Compose.
 *
 * @param followsSystem the row is in "Follow device language" mode.
 * @param choice the code to apply when not following the system. While following, this mirrors the
 * system locale.
 * @param manualChoice the last explicit choice, so switching back to manual returns to what the user
 * picked instead of keeping the system locale.
 */
data class LanguageSelection(
    val followsSystem: Boolean,
    val choice: String,
    private val manualChoice: String = choice,
) {
    /**
     * A concrete language override, or `null` to leave the app on the system language.
     */
    val appliedOverride: String? get() = if (followsSystem) null else choice

    /**
     * Turning follow on shows the system locale but keeps manualChoice, so turning it off restores
     * the pick. For example, with a manual choice of it and a system locale of en, turning follow
     * on gives en and turning it off gives it again.
     */
    fun withFollowsSystem(follows: Boolean, systemLocale: String): LanguageSelection = copy(
        followsSystem = follows,
        choice = if (follows) systemLocale else manualChoice,
    )

    fun choosing(code: String): LanguageSelection = LanguageSelection(
        followsSystem = false,
        choice = code,
        manualChoice = code,
    )

    companion object {
        /** Backing state goes into the save bundle as [followsSystem, choice, manualChoice]. */
        val saver: Saver<LanguageSelection, List<Any>> = Saver(
            save = { listOf(it.followsSystem, it.choice, it.manualChoice) },
            restore = { LanguageSelection(it[0] as Boolean, it[1] as String, it[2] as String) },
        )
    }
}
