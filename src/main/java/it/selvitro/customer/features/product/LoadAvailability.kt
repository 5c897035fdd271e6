/*
 * Forwards the graph's API, a CatalogLoading, to the model's load.
 */
package it.selvitro.customer.features.product

import it.selvitro.customer.api.CatalogLoading
import it.selvitro.customer.app.AppGraph

/**
 * Loads [AvailabilityModel] using the graph's API as [CatalogLoading].
 */
suspend fun loadAvailability(model: AvailabilityModel, graph: AppGraph) {
    model.load(graph.api)
}
