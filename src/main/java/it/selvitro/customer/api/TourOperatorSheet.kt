/*
 * Stateless helpers for a tour's operator sheet: one finds the cheapest starting price that fits
 * the product's price unit, and the other chooses which included and excluded lists to show.
 */
package it.selvitro.customer.api

/**
 * Logica del bottom sheet degli operatori di un tour.
 */
object TourOperatorSheet {
    /**
     * Prezzo di partenza più basso tra gli operatori con un prezzo positivo, e se è a persona.
     * Si preferiscono gli operatori la cui unità di prezzo coincide con quella del prodotto
     * (a gruppo o a persona); se nessuno coincide si usano tutti quelli con prezzo.
     * `null` se nessun operatore pubblica un prezzo.
     */
    fun from(operators: List<TourOperator>, card: ProductCard): Pair<Double, Boolean>? {
        // Zero or negative prices count as unpublished and are dropped.
        val priced = operators.filter { it.fromPrice > 0 }
        val wantsGroup = card.priceUnit == PriceUnit.PER_GROUP
        // A PER_GROUP card keeps operators with perPerson false, and any other unit keeps
        // perPerson true. If none match, every priced operator is used.
        val pool = priced.filter { !it.perPerson == wantsGroup }.ifEmpty { priced }
        val best = pool.minByOrNull { it.fromPrice } ?: return null
        return best.fromPrice to best.perPerson
    }

    /**
     * Liste incluso/escluso da mostrare: quelle dell'operatore scelto se non vuote, altrimenti
     * quelle a livello prodotto.
     */
    fun lists(chosen: TourOperator?, detail: ProductDetail): Pair<List<String>, List<String>> {
        val included = chosen?.inclusions?.takeIf { it.isNotEmpty() } ?: detail.inclusions
        val notIncluded = chosen?.notIncluded?.takeIf { it.isNotEmpty() } ?: detail.notIncluded
        return included to notIncluded
    }
}
