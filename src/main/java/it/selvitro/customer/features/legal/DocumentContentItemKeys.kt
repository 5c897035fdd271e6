/*
 * Adapts a per-section key lambda into an index-based key function over items.
 */
package it.selvitro.customer.features.legal

import it.selvitro.customer.api.LegalDocument

fun documentContentItemKey(
    items: List<LegalDocument.Section>,
    key: (Int, LegalDocument.Section) -> Any?,
): (Int) -> Any? {
    return key@{ index ->
        key(index, items[index])
    }
}
