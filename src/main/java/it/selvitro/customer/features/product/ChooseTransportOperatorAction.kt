/*
 * Adapts ProductViewModel.chooseTransportOperator into a (String) -> Unit callback.
 */
package it.selvitro.customer.features.product

private class ChooseTransportOperatorAction(private val viewModel: ProductViewModel) : (String) -> Unit {
    override fun invoke(p0: String) = viewModel.chooseTransportOperator(p0)
}
