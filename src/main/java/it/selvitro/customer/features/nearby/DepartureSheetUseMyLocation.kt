/*
 * Zero-argument function bound to a NearbyLocator; each invoke calls useMyLocation on that same
 * receiver.
 */
package it.selvitro.customer.features.nearby

internal class DepartureSheetUseMyLocation(private val receiver: NearbyLocator) : Function0<Unit> {
    override fun invoke() {
        receiver.useMyLocation()
    }
}
