/*
 * Wraps the view model's port selection as a reusable (String) -> Unit callback.
 */
package it.selvitro.customer.features.explore

private class SelectPortAction(private val viewModel: CategoryViewModel) : (String) -> Unit {
    override fun invoke(port: String) = viewModel.selectPort(port)
}
