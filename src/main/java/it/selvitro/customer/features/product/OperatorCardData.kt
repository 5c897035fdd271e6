/*
 * Holds the immutable data one operator comparison card displays, together with its tap action and
 * a closed set of status badges.
 */
package it.selvitro.customer.features.product

/**
 * One row of the operator comparison: a stable [key], the operator [name], what the price covers
 * ([priceLine]), the chosen [total] (null = no price), whether it is [selected] and the [status] badge.
 */
internal data class OperatorCardData(
    val key: String,
    val name: String,
    val priceLine: String,
    val total: Double?,
    val selected: Boolean,
    val status: Status,
    /** Action when the card is tapped; null = card not tappable. */
    val onClick: (() -> Unit)?,
) {
    /**
     * Pay is the only status that carries a value, the amount due now; the data objects give the
     * other cases value equality and readable toString output.
     */
    sealed interface Status {
        data object None : Status
        data object Full : Status
        data object Loading : Status
        data class Pay(val now: Double) : Status
        data object Request : Status
    }
}
