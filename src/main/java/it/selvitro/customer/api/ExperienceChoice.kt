/*
 * Modes are derived once from the offers given at construction, while visible, offer and selection
 * are recomputed on every read from the current mode and selectedId.
 */
package it.selvitro.customer.api

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * UI state for an experience picker: the chosen mode, the offers visible in that mode, and the
 * picked offer. The mode and the selected offer ID are kept as Compose state. Mode filtering is
 * done by [ExperienceRules].
 */
class ExperienceChoice(val offers: List<ExperienceOffer>) {
    val modes: List<ExperienceMode> = ExperienceRules.modes(offers)

    /**
     * Starts at the first mode, falling back to SHARED when modes is empty.
     */
    var mode by mutableStateOf(modes.firstOrNull() ?: ExperienceMode.SHARED)

    var selectedId by mutableStateOf<String?>(null)

    val visible: List<ExperienceOffer>
        get() = ExperienceRules.visible(offers, mode)

    /** The visible offer with [selectedId], or else the first visible one. */
    val offer: ExperienceOffer?
        get() = visible.firstOrNull { it.id == selectedId } ?: visible.firstOrNull()

    /**
     * Null when no offer is visible in the current mode.
     */
    val selection: ExperienceSelection?
        get() = offer?.let { ExperienceSelection(it, mode) }
}
