/*
 * Function object wrapping ProductViewModel.toggleTransport for callers that expect a callback.
 */
package it.selvitro.customer.features.product

// Forwards the transport toggle to the ViewModel.
private class ToggleTransportAction(private val viewModel: ProductViewModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = viewModel.toggleTransport(p1)
}
