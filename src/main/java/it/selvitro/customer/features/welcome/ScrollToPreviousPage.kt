/*
 * Suspends while the pager animates to the page before its current one.
 */
package it.selvitro.customer.features.welcome

import androidx.compose.foundation.pager.PagerState

/** Animates the pager to the previous slide. */
internal suspend fun scrollToPreviousPage(pager: PagerState) {
    pager.animateScrollToPage(pager.currentPage - 1)
}
