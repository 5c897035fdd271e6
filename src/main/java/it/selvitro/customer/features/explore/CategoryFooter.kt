/*
 * The footer that closes a category list: the browse-without-account note, led by the lock.
 */
package it.selvitro.customer.features.explore

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The category screens' list footer: [BrowseFooter] with its lock shown. */
@Composable
fun CategoryFooter(modifier: Modifier = Modifier) {
    BrowseFooter(modifier, showsLock = true)
}
