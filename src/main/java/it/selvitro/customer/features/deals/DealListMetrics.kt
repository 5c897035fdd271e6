/*
 * Fixed dp sizes shared by the deals list layout, for card images and spacing.
 */
package it.selvitro.customer.features.deals

import androidx.compose.ui.unit.dp

/** Geometria della lista di deal. */
internal object DealListMetrics {
    val imageWidth = 160.dp
    val imageMinHeight = 120.dp
    val largeImageHeight = 170.dp
    val gap = 14.dp
}
