/*
 * Supplies an index-based content-type function that always yields null, after indexing items.
 */
package it.selvitro.customer.features.legal

import it.selvitro.customer.api.LegalDocument

fun documentContentItemType(
    items: List<LegalDocument.Section>,
): (Int) -> Any? {
    return type@{ index ->
        items[index]
        null
    }
}
