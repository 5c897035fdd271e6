/*
 * Prepares location coordinates for sending. valid screens the raw input, round2 returns the
 * rounded value as a Double, and wire returns the same rounding as text. Callers must call valid
 * first.
 */
package it.selvitro.customer.api

/**
 * Le coordinate "vicino a me" vengono arrotondate ad AL MASSIMO 2 decimali
 * (~1,1 km), HALF_UP.
 *
 * [valid] guarda l'INGRESSO: `BigDecimal.valueOf(NaN)` lancia
 * `NumberFormatException`, quindi una coordinata NaN/±∞ va rifiutata prima
 * di arrivare a [round2]/[wire].
 * [wire] non ri-valida e FORMATTA via BigDecimal - nessuna notazione
 * scientifica, a differenza di `Double.toString` (es. "1.0E-4").
 */
internal object NearCoords {
    /**
     * HALF_UP works on the decimal form and rounds ties away from zero: 41.905 becomes 41.91 and
     * -12.345 becomes -12.35.
     */
    fun round2(value: Double): Double =
        java.math.BigDecimal.valueOf(value)
            .setScale(2, java.math.RoundingMode.HALF_UP)
            .toDouble()

    /** ASSUME coordinate già vagliate da [valid]: nessun ri-controllo qui. */
    fun wire(value: Double): String =
        java.math.BigDecimal.valueOf(value)
            .setScale(2, java.math.RoundingMode.HALF_UP)
            .toPlainString()

    /** Filtro da INGRESSO: solo coordinate finite, con latitudine in
     *  [-90, 90] e longitudine in [-180, 180]. */
    fun valid(lat: Double, lng: Double): Boolean =
        // `abs(NaN)` è NaN e un confronto con NaN è sempre false: la soglia
        // definisce il finito senza chiamare isFinite().
        kotlin.math.abs(lat) <= Double.MAX_VALUE && kotlin.math.abs(lng) <= Double.MAX_VALUE &&
            lat in -90.0..90.0 && lng in -180.0..180.0
}
