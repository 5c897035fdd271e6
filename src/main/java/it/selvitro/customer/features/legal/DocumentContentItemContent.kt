/*
 * Builds the lazy-list item lambda that renders the section at a given index with SectionView,
 * passing onTarget through unchanged and indexing the same items list as the key and type
 * functions.
 */
package it.selvitro.customer.features.legal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.customer.api.LegalDocument

fun documentContentItemContent(
    items: List<LegalDocument.Section>,
    onTarget: (LegalLinks.Target) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit {
    return content@{ index ->
        val section = items[index]
        SectionView(section, onTarget)
    }
}
