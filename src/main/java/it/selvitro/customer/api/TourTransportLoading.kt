/*
 * Overloads of a tour transport lookup chain downward: each wider variant drops its extra
 * arguments and calls the next narrower one.
 */
package it.selvitro.customer.api

interface TourTransportLoading {
    /**
     * Default throws ApiError.NotFound, so all three overloads fail unless an implementation
     * overrides one of them.
     */
    suspend fun tourTransport(slug: String, from: String?, guests: Int): TourTransport {
        throw ApiError.NotFound
    }

    suspend fun tourTransport(
        slug: String,
        from: String?,
        guests: Int,
        date: String?,
        operatorId: String?,
    ): TourTransport = tourTransport(slug, from, guests)

    /** Anteprima navetta del viaggio con orario (`time`) e richiesta di aggiornamento (`refresh`);
     *  di default delega alla variante senza questi due parametri. */
    suspend fun tourTransport(
        slug: String,
        from: String?,
        guests: Int,
        date: String?,
        operatorId: String?,
        time: String?,
        refresh: Int,
    ): TourTransport = tourTransport(slug, from, guests, date, operatorId)
}
