/*
 * Captures one location so a later no-argument call passes it to choose.
 */
package it.selvitro.customer.features.nearby

import it.selvitro.customer.api.TransferLocation

internal class DepartureSheetChooseLocation(
    private val choose: (TransferLocation) -> Unit,
    private val location: TransferLocation,
) : Function0<Unit> {
    override fun invoke() {
        choose(location)
    }
}
