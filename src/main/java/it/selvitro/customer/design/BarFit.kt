package it.selvitro.customer.design

/**
 * Resolved fit of a bar for one measured width: whether collapsible content sits beside the
 * title, the pixel width and font scale given to the title, its line limit, and whether the title
 * goes below the back/trailing row (stacked) instead of inline.
 */
internal data class BarFit(
    val showsCollapsible: Boolean,
    val titleWidth: Int,
    val scale: Float,
    val maxLines: Int,
    /** True when the row is laid out stacked. */
    val stacked: Boolean = false,
)
