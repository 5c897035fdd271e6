/*
 * Two-way choice between gutter-framed and edge-to-edge product row lists.
 */
package it.selvitro.customer.features.explore

/**
 * How a product row list frames its card rows: [INSET] with a screen-edge gutter, [FLUSH] without.
 */
enum class ProductRowStyle {
    INSET,
    FLUSH,
}
