package it.selvitro.customer.features.product

/**
 * The boat screen's option state: the selected option (`null` = the
 * initial option), whether the route list is expanded, and the
 * callbacks to select an option and to show all routes.
 */
private class BoatState(
    val selectedId: String?,
    val routesExpanded: Boolean,
    val onSelect: (String) -> Unit,
    val onShowAll: () -> Unit,
)
