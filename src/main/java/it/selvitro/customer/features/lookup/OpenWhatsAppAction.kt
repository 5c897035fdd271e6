/*
 * Wraps openWhatsApp as a no-argument function object. Its four arguments are captured at
 * construction, so every invocation reuses the same model, opener, graph and strings.
 */
package it.selvitro.customer.features.lookup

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
