/*
 * Adapts the pay-with-points link flow to the Android lifecycle: it builds a LinkFlowModel from
 * the app graph and incoming link, starts it once on creation, and runs later model actions in
 * viewModelScope, which cancels them when the ViewModel is cleared. Each call to links builds a
 * fresh LinksClient, or yields null when the account API is not AccountApi.
 */
package it.selvitro.customer.features.links

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.customer.api.AccountApi
import it.selvitro.customer.api.LinksClient
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.IncomingLink
import it.selvitro.customer.features.transfer.TransferPayResult
import kotlinx.coroutines.launch

/**
 * Drives the database-link (pay with points) flow. Pure logic lives in [LinkFlowModel];
 * this adapter holds it and launches its suspending calls in the ViewModel scope.
 */
class LinkFlowViewModel(graph: AppGraph, incoming: IncomingLink) : ViewModel() {
    // A links client exists only when the account API is the concrete AccountApi.
    private val links: () -> LinksClient? = {
        (graph.accountApi as? AccountApi)?.let { LinksClient(it) }
    }

    val model: LinkFlowModel = LinkFlowModel(
        incoming = incoming,
        api = links,
        isSignedIn = { graph.session.isSignedIn },
        // No links client or no pay result counts as a failed payment.
        pay = { setup, s ->
            links()?.let { payLinked(graph, it, setup, s) } ?: TransferPayResult.Failed(null)
        },
    )

    init {
        viewModelScope.launch { model.start() }
    }

    /**
     * Each call launches its own coroutine, so actions may run alongside start or each other, with
     * no fixed order between them.
     */
    fun run(block: suspend LinkFlowModel.() -> Unit) {
        viewModelScope.launch { model.block() }
    }
}
