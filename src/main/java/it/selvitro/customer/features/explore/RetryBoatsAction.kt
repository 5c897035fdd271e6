/*
 * Wraps the view model's boat retry as a reusable no-argument callback.
 */
package it.selvitro.customer.features.explore

private class RetryBoatsAction(private val viewModel: CategoryViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryBoats()
}
