package it.selvitro.customer.features.product

import it.selvitro.customer.api.ExperienceChoice
import it.selvitro.customer.api.TourNcc
import it.selvitro.customer.api.TourNccChoice
import it.selvitro.customer.api.TourOperator
import it.selvitro.customer.api.TourTransport

/**
 * The whole state of the tour product, grouped into one value.
 */
private class TourState(
    val operators: List<TourOperator>,
    val selected: TourOperator?,
    val selectedId: String?,
    val onSelect: (String) -> Unit,
    /** Whether the tour is handled as a short request. */
    val usesShortRequest: Boolean,
    val ncc: TourNcc? = null,
    val nccChoice: TourNccChoice? = null,
    val onDeparture: (String) -> Unit = {},
    val onNccProvider: (String) -> Unit = {},
    val experience: ExperienceChoice? = null,
    val transport: TourTransport? = null,
    val transportOn: Boolean = false,
    val guests: Int = 2,
    val transportChoice: VisitTransportChoice? = null,
    val onToggleTransport: (Boolean) -> Unit = {},
    val onTransportOperator: (String) -> Unit = {},
    /** Back to the departure picker. */
    val onChangeDeparture: () -> Unit = {},
)
