/*
 * Prices rental delivery modes and turns a zone and address into a delivery choice. Pickup, an
 * address under three trimmed characters, or an unmatched zone all yield null.
 */
package it.selvitro.customer.api

object RentalDeliveryRules {
    fun price(o: RentalDeliveryOption, mode: RentalDeliveryMode): Double = when (mode) {
        RentalDeliveryMode.PICKUP -> 0.0
        RentalDeliveryMode.DELIVERY -> o.delivery
        RentalDeliveryMode.DELIVERY_RETURN -> o.deliveryReturn
    }

    /**
     * An empty option list gives 0.0 instead of failing.
     */
    fun minPrice(options: List<RentalDeliveryOption>, mode: RentalDeliveryMode): Double =
        options.minOfOrNull { price(it, mode) } ?: 0.0

    /**
     * Only delivery modes need an address, so "  ab " (two characters after trimming) makes
     * delivery need one.
     */
    fun needsAddress(mode: RentalDeliveryMode, address: String): Boolean =
        mode != RentalDeliveryMode.PICKUP && address.trim().length < 3

    fun choice(
        options: List<RentalDeliveryOption>,
        mode: RentalDeliveryMode,
        zoneId: String?,
        address: String,
    ): RentalDeliveryChoice? {
        // Pickup has no delivery choice; delivery needs a usable address.
        if (mode == RentalDeliveryMode.PICKUP || needsAddress(mode, address)) return null
        // The first option whose zoneId equals the given one wins.
        val o = options.firstOrNull { it.zoneId == zoneId } ?: return null
        // The stored address is trimmed, and the price follows the mode.
        return RentalDeliveryChoice(mode, o.zoneId, o.name, address.trim(), price(o, mode))
    }
}
