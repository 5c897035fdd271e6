/*
 * Serializable model of a rental sheet: optional place, travel-minutes and starting-price fields
 * with display labels, plus ordered content sections. Missing fields decode to their defaults.
 */
package it.selvitro.customer.api

/**
 * Scheda completa del noleggio.
 *
 * [sections] sono le sezioni di contenuto. Ogni [Section] porta i propri
 * dati fra elenco righe ([Row]), promemoria ([Chip]) o spunte ([Check]).
 */
@kotlinx.serialization.Serializable
data class RentalSheet(
    val place: String? = null,
    val minutesFromYou: Int? = null,
    val minutesLabel: String? = null,
    val priceFrom: Double? = null,
    val priceLabel: String? = null,
    val sections: List<Section> = emptyList(),
) {
    /**
     * A section may fill any mix of rows, chips and checks; each list is empty when absent.
     */
    @kotlinx.serialization.Serializable
    data class Section(
        val id: String = "",
        val title: String = "",
        val rows: List<Row> = emptyList(),
        val chipsIntro: String? = null,
        val chips: List<Chip> = emptyList(),
        val checks: List<Check> = emptyList(),
    )

    /**
     * Only title is required, so a row without it fails to decode.
     */
    @kotlinx.serialization.Serializable
    data class Row(val icon: String = "", val title: String, val detail: String? = null, val value: String? = null)

    /**
     * label is required; note defaults to an empty string.
     */
    @kotlinx.serialization.Serializable
    data class Chip(val label: String, val note: String = "")

    /** Una spunta: [included] true = "incluso", false = "non incluso". */
    @kotlinx.serialization.Serializable
    data class Check(val label: String, val included: Boolean = true)
}
