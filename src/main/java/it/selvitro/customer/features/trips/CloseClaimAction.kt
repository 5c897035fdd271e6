/*
 * Adapts TripsViewModel.closeClaim into a () -> Unit, so it can be passed wherever a plain
 * callback is expected.
 */
package it.selvitro.customer.features.trips

/**
 * The Trips screen's claim-close callback: closes the open claim through [TripsViewModel].
 */
internal class CloseClaimAction(private val viewModel: TripsViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeClaim()
}
