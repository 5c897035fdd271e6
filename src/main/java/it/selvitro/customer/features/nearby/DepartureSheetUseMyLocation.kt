/*
 * Zero-argument function reference bound to a NearbyLocator; each invoke calls useMyLocation on
 * that same receiver.
 */
package it.selvitro.customer.features.nearby

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DepartureSheetUseMyLocation(receiver: NearbyLocator) :
    FunctionReferenceImpl(0, receiver, NearbyLocator::class.java, "useMyLocation", "useMyLocation()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as NearbyLocator).useMyLocation()
    }
}
