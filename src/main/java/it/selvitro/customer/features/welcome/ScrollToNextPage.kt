/*
 * Suspends while the pager animates to the page after its current one.
 */
package it.selvitro.customer.features.welcome

import androidx.compose.foundation.pager.PagerState

/** Animates the pager to the next slide. */
internal suspend fun scrollToNextPage(pager: PagerState) {
    pager.animateScrollToPage(pager.currentPage + 1)
}
