/*
 * Derives what the transfer form shows from a TransferOperators quote: the car cards, seat and bag
 * counts, the tender state, the free-cancellation badge, the lowest price and the price range.
 * Every function recomputes from the quote it is given, which may be null. isTender reuses
 * carCards, so a quote with no fitting option from a direct operator counts as tender unless it is
 * tooClose. fromPrice and listRange both look only at fitting options of requiredVehicle across
 * all operators, direct or not.
 */
package it.selvitro.customer.features.form

import it.selvitro.customer.api.TransferOperators
import it.selvitro.customer.api.Vehicle

/**
 * Regole pure del form transfer: niente Compose/DataStore/context.
 */
object TransferFormRules {

    /** Coppia displayabile: operatore + veicolo effettivamente bookabile. */
    data class CarCard(val op: TransferOperators.Operator, val option: TransferOperators.VehicleOption) {
        // Chiave "provider-id|VEHICLE".
        val key: String get() = "${op.providerId}|${option.vehicle.name}"
    }

    /**
     * Business: le auto mostrabili su carta = solo operatori diretti con veicoli che coprono
     * il profilo richiesto (fits). Per ogni operatore i SEDAN vengono prima.
     * Nessuna carta se tooClose o tender-only.
     */
    fun carCards(dto: TransferOperators?): List<CarCard> {
        // A null, tooClose or tenderOnly quote yields no cards, so for such quotes isTender
        // depends only on null and tooClose.
        if (dto == null || dto.tooClose || dto.tenderOnly) return emptyList()
        // Operator order is kept, and sortedBy is stable within an operator, so options [X, SEDAN,
        // Y] become [SEDAN, X, Y].
        return dto.operators
            .filter { it.directBookable }
            .flatMap { op ->
                op.vehicles.filter { it.fits }
                    .sortedBy { if (it.vehicle == Vehicle.SEDAN) 0 else 1 }
                    .map { v -> CarCard(op, v) }
            }
    }

    /**
     * Posti del veicolo se noti e positivi, altrimenti il default della categoria.
     */
    fun seats(option: TransferOperators.VehicleOption): Int =
        option.car?.seats?.takeIf { it > 0 } ?: if (option.vehicle == Vehicle.SEDAN) 3 else 8

    /** Bagagli in base alla categoria del veicolo. */
    fun bags(option: TransferOperators.VehicleOption): Int =
        if (option.vehicle == Vehicle.SEDAN) 3 else 8

    /**
     * Business: tender SOLO se la quote non è tooClose e non ha nessuna carta displayabile.
     */
    fun isTender(dto: TransferOperators?): Boolean =
        dto != null && !dto.tooClose && carCards(dto).isEmpty()

    /**
     * Business: "Free cancellation 7 days" si mostra solo quando vero — con un operatore
     * selezionato vale il suo flag, altrimenti vale la capability aggregata (tutti gli operatori).
     */
    fun showsFreeCancellation7Days(
        dto: TransferOperators?,
        selected: TransferOperators.Operator? = null,
    ): Boolean = if (selected != null) selected.freeCancellation7Days == true
    else dto?.freeCancellation7DaysForAll == true

    /**
     * Business: "fromPrice" = il prezzo più basso per il veicolo richiesto, con il flag che
     * dice se è prenotabile direttamente (operatore diretto e quote non tender-only).
     * null = nessun prezzo (tooClose o nessuna offerta per il veicolo richiesto).
     */
    fun fromPrice(dto: TransferOperators?): Pair<Double, Boolean>? {
        // Unlike carCards, tenderOnly does not suppress the price; it only clears the bookable
        // flag.
        if (dto == null || dto.tooClose) return null
        // The candidates are (operator, option) pairs from all operators, including non-direct
        // ones; minByOrNull keeps the first pair on a tie, and no match returns null.
        val best = dto.operators
            .flatMap { op -> op.vehicles.filter { it.vehicle == dto.requiredVehicle && it.fits }.map { op to it } }
            .minByOrNull { it.second.total } ?: return null
        // Example: a total of 120.0 from a non-direct operator and 150.0 from a direct one give
        // (120.0, false).
        return best.second.total to (best.first.directBookable && !dto.tenderOnly)
    }

    /**
     * Business: fascia di prezzo (min–max) per il veicolo richiesto su tutti gli operatori.
     * null se non c'è nessun prezzo.
     */
    fun listRange(dto: TransferOperators?): Pair<Double, Double>? {
        // tooClose is not checked here, so a range can exist when fromPrice returns null.
        if (dto == null) return null
        val totals = dto.operators
            ?.flatMap { op -> op.vehicles.filter { it.vehicle == dto.requiredVehicle && it.fits }.map { it.total } }
            ?: return null
        // The early return is needed because min() throws on an empty list.
        if (totals.isEmpty()) return null
        // Example: totals [150.0, 90.0, 120.0] give 90.0 to 150.0.
        return totals.min() to totals.max()
    }
}
