package it.selvitro.customer.api

/**
 * I dati della vista geografica. Le implementazioni di default rispondono [ApiError.NotFound].
 */
interface NearbyLoading {
    /** Il porto vicino alle coordinate date; null se nessun porto servito è vicino. */
    @Throws(ApiError.NotFound::class)
    suspend fun near(lat: Double, lng: Double): PlaceRef? = throw ApiError.NotFound

    /** I tour raggruppati a partire da [from]. */
    suspend fun toursGrouped(from: String?): ToursGrouped = throw ApiError.NotFound
}
