/*
 * Holds a rental's delivery selection as Compose state, so each field the UI writes triggers
 * recomposition. The derived needsAddress and choice are recomputed from RentalDeliveryRules on
 * every read and are never cached, so they always reflect the current fields.
 */
package it.selvitro.customer.features.product

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import it.selvitro.customer.api.RentalDeliveryChoice
import it.selvitro.customer.api.RentalDeliveryMode
import it.selvitro.customer.api.RentalDeliveryOption
import it.selvitro.customer.api.RentalDeliveryRules

/**
 * Holder for a rental's delivery choice: pickup, or one configured zone,
 * plus the address typed for delivery.
 */
class RentalDeliveryState {
    var options by mutableStateOf<List<RentalDeliveryOption>>(emptyList())
    var mode by mutableStateOf(RentalDeliveryMode.PICKUP)
    var zoneId by mutableStateOf<String?>(null)
    var address by mutableStateOf("")
    var showAddressError by mutableStateOf(false)

    fun select(m: RentalDeliveryMode) {
        mode = m
        // On switching to delivery, the current zone is kept if it still appears among the
        // options, otherwise the first option's zone is used. Empty options give a null zone.
        // Choosing pickup leaves zoneId untouched.
        if (m != RentalDeliveryMode.PICKUP && options.none { it.zoneId == zoneId }) {
            zoneId = options.firstOrNull()?.zoneId
        }
    }

    // Decision rules live in `RentalDeliveryRules`; these derive the UI
    // state from it.

    /** Whether the chosen mode still needs an address, per [RentalDeliveryRules]. */
    val needsAddress: Boolean get() = RentalDeliveryRules.needsAddress(mode, address)

    /** The delivery choice for booking time, per [RentalDeliveryRules]. */
    val choice: RentalDeliveryChoice?
        get() = RentalDeliveryRules.choice(options, mode, zoneId, address)
}
