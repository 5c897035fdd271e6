package it.selvitro.customer.api

/**
 * Transfer surface: listing transfer locations and pricing a transfer between two of them.
 */
interface TransferQuoting {
    /** All places a transfer can start from or go to. */
    suspend fun transferLocations(): List<TransferLocation>

    /**
     * Price a transfer between two locations.
     *
     * @param pax number of passengers.
     * @param luggage luggage option, passed through unchanged.
     * @param time time of day.
     * @param date travel date.
     */
    suspend fun transferPrice(
        from: String,
        to: String,
        pax: Int,
        luggage: String,
        time: String,
        date: String,
    ): TransferQuote

    /** Departure options; defaults to [transferLocations]. */
    suspend fun departurePlaces(): List<TransferLocation> = transferLocations()
}
