/*
 * Builds the departure and operator pair for a tour's NCC offer. resolve is the only entry point,
 * and it returns null when the departure is missing or has no operators.
 */
package it.selvitro.customer.api

/**
 * Partenza NCC e operatore scelti dentro un [TourNcc].
 */
data class TourNccChoice(val departure: TourNcc.Departure, val op: TourNcc.Operator) {
    companion object {
        /**
         * Cerca la partenza indicata e, al suo interno, l'operatore con il `providerId` richiesto;
         * se non c'è, ripiega sul primo operatore della partenza. `null` quando manca il [TourNcc],
         * la partenza o qualunque operatore.
         */
        fun resolve(ncc: TourNcc?, departure: String?, provider: String?): TourNccChoice? {
            if (ncc == null) return null
            val dep = ncc.departure(departure) ?: return null
            // A null provider matches only operators whose providerId is null. When nothing
            // matches, the departure's first operator is used.
            val op = dep.operators.firstOrNull { it.providerId == provider }
                ?: dep.operators.firstOrNull()
                ?: return null
            return TourNccChoice(dep, op)
        }
    }
}
