package it.selvitro.customer.design

/**
 * Resolved fit of a brand bar for one measured width.
 */
internal data class BarFit(
    val showsCollapsible: Boolean,
    val titleWidth: Int,
    val scale: Float,
    val maxLines: Int,
    /** True when the row is laid out stacked. */
    val stacked: Boolean = false,
)
