/*
 * Fixed padding, text inset and image aspect ratio shared by destination grid cards.
 */
package it.selvitro.customer.features.explore

import androidx.compose.ui.unit.dp

/**
 * Proportions for destination grid cards.
 */
object ExploreCardMetrics {
  val padding = 4.dp
  const val IMAGE_ASPECT = 1.7f // aspect ratio of the card image
  val textInset = 6.dp
}
