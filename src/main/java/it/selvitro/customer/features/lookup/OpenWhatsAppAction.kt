/*
 * Wraps openWhatsApp as a no-argument function object. Its four arguments are captured at
 * construction, so every invocation reuses the same model, opener, graph and strings.
 */
package it.selvitro.customer.features.lookup

import it.selvitro.customer.R
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.LinkOpener
import it.selvitro.customer.app.Strings

/** Opens WhatsApp using the given model, link opener, app graph and strings. */
private class OpenWhatsAppAction(
    private val model: AddBookingModel,
    private val links: LinkOpener,
    private val graph: AppGraph,
    private val s: Strings,
) : () -> Unit {
    override fun invoke() {
        openWhatsApp(model, links, graph, s)
    }
}

/** Support chat prefilled with the typed reference (upper-cased), or the plain greeting without one. */
private fun openWhatsApp(model: AddBookingModel, links: LinkOpener, graph: AppGraph, s: Strings) {
    val ref = model.ref.trim().uppercase()
    links.whatsapp(
        graph.appState.content?.support?.whatsappUrl,
        if (ref.isEmpty()) s.get(R.string.support_whatsapp_prefill) else s.get(R.string.find_whatsapp_prefill, ref),
    )
}
