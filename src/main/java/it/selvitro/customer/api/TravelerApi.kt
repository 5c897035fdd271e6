/*
 * The public catalogue client, plus the builder of query parameters for product lookups.
 */
package it.selvitro.customer.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient

/**
 * Builder for the products-query map: `near` when given, `departure` when not
 * blank.
 */
internal fun productQuery(
    near: String?,
    departure: String?,
): Map<String, String> = buildMap {
    if (near != null) put("near", near)
    // Only near is checked for null, so an empty near is kept, while a blank departure such as " "
    // is dropped.
    if (!departure.isNullOrBlank()) put("departure", departure)
}

/**
 * The public catalogue client: every [TravelerApiContract] call is one unauthenticated request
 * under `/api/traveler-app/...` at [baseUrl], in the language [locale] names (read on every
 * request, sent as `Accept-Language`). Error statuses become [ApiError] as in [AccountApi].
 */
class TravelerApi(
    private val baseUrl: String,
    private val locale: () -> String,
    private val client: OkHttpClient = defaultClient,
) : TravelerApiContract {

    /** One GET of [path] with [query], decoded with [serializer]. */
    private suspend fun <T> get(
        serializer: KSerializer<T>,
        path: String,
        query: Map<String, String> = emptyMap(),
    ): T = AccountApi.decode(
        serializer,
        AccountApi.exchange(client, AccountApi.request(baseUrl, PREFIX + path, "GET", null, query, emptyMap(), locale(), null)),
    )

    /** One POST of [body] to [path], decoded with [serializer]. */
    private suspend fun <T> post(serializer: KSerializer<T>, path: String, body: JsonObject): T =
        AccountApi.decode(
            serializer,
            AccountApi.exchange(client, AccountApi.request(baseUrl, PREFIX + path, "POST", body, emptyMap(), emptyMap(), locale(), null)),
        )

    override suspend fun home(): HomePayload = get(HomePayload.serializer(), "/home")

    override suspend fun deals(): List<DealCard> = get(DealsPayload.serializer(), "/deals").deals

    override suspend fun search(q: String): SearchPayload = get(SearchPayload.serializer(), "/search", mapOf("q" to q))

    override suspend fun search(q: String, from: String?): SearchPayload =
        get(SearchPayload.serializer(), "/search", listOfNotNull("q" to q, from?.let { "from" to it }).toMap())

    override suspend fun transferLocations(): List<TransferLocation> =
        get(LocationsPayload.serializer(), "/transfer-locations").locations

    /** The departure places when the server lists them apart, else every location. */
    override suspend fun departurePlaces(): List<TransferLocation> =
        get(LocationsPayload.serializer(), "/transfer-locations").let { it.places ?: it.locations }

    override suspend fun transferPrice(
        from: String,
        to: String,
        pax: Int,
        luggage: String,
        time: String,
        date: String,
    ): TransferQuote = get(
        TransferQuote.serializer(),
        "/transfer-price",
        mapOf("from" to from, "to" to to, "pax" to pax.toString(), "luggage" to luggage, "time" to time, "date" to date),
    )

    override suspend fun product(kind: ProductKind, slug: String): ProductDetail = product(kind, slug, null, null)

    override suspend fun product(kind: ProductKind, slug: String, near: String?): ProductDetail =
        product(kind, slug, near, null)

    override suspend fun product(kind: ProductKind, slug: String, near: String?, departure: String?): ProductDetail =
        get(ProductDetail.serializer(), "/product/${kind.wire}/${AccountApi.seg(slug)}", productQuery(near, departure))

    override suspend fun availability(kind: ProductKind, id: String, month: String): AvailabilityMonth =
        get(AvailabilityMonth.serializer(), "/availability/${kind.wire}/${AccountApi.seg(id)}", mapOf("month" to month))

    override suspend fun tourOperators(slug: String): List<TourOperator> = tourOffers(slug).operators

    override suspend fun tourOffers(slug: String): TourOperatorsPayload =
        get(TourOperatorsPayload.serializer(), "/tour-offers/${AccountApi.seg(slug)}")

    override suspend fun tourOffers(slug: String, date: String?, guests: Int): TourOperatorsPayload =
        get(
            TourOperatorsPayload.serializer(),
            "/tour-offers/${AccountApi.seg(slug)}",
            listOfNotNull(date?.let { "date" to it }, "guests" to guests.toString()).toMap(),
        )

    override suspend fun rentalDeliveryOptions(productId: String): List<RentalDeliveryOption> =
        get(RentalDeliveryOptions.serializer(), "/rental-delivery-options/${AccountApi.seg(productId)}").options

    override suspend fun destination(slug: String): DestinationPayload = destination(slug, null)

    override suspend fun destination(slug: String, from: String?): DestinationPayload =
        get(DestinationPayload.serializer(), "/destination/${AccountApi.seg(slug)}", from?.let { mapOf("from" to it) } ?: emptyMap())

    override suspend fun experienceAvailability(tourId: String, month: String?): ExperienceAvailability =
        get(
            ExperienceAvailability.serializer(),
            "/experience-availability/${AccountApi.seg(tourId)}",
            month?.let { mapOf("month" to it) } ?: emptyMap(),
        )

    override suspend fun boats(departure: String): BoatsPayload = boats(departure, null)

    override suspend fun boats(departure: String?, near: String?): BoatsPayload =
        get(
            BoatsPayload.serializer(),
            "/boats",
            listOfNotNull(departure?.takeIf { it.isNotBlank() }?.let { "departure" to it }, near?.let { "near" to it }).toMap(),
        )

    override suspend fun boatRoutes(departure: String): List<BoatRouteSummary> =
        get(BoatRoutesPayload.serializer(), "/boat-routes/${AccountApi.seg(departure)}").routes

    override suspend fun boatRoute(departure: String, destination: String): BoatRoutePage =
        get(BoatRoutePage.serializer(), "/boat-route/${AccountApi.seg(departure)}/${AccountApi.seg(destination)}")

    override suspend fun boatRouteBoat(departure: String, destination: String, boat: String): BoatRouteBoatPayload =
        get(
            BoatRouteBoatPayload.serializer(),
            "/boat-route-boat/${AccountApi.seg(departure)}/${AccountApi.seg(destination)}/${AccountApi.seg(boat)}",
        )

    override suspend fun content(): AppContent = get(AppContent.serializer(), "/content")

    override suspend fun config(): AppConfig = get(AppConfig.serializer(), "/config")

    override suspend fun legalDocument(doc: String): LegalDocument =
        get(LegalDocument.serializer(), "/legal-document/${AccountApi.seg(doc)}")

    override suspend fun createCheckoutDraft(item: JsonObject): DraftQuote =
        post(DraftCreated.serializer(), "/create-checkout-draft", item)
            .let { DraftQuote(it.draftId, it.total, it.payNow, it.payLater, it.mode, it.transport) }

    override suspend fun near(lat: Double, lng: Double): PlaceRef? =
        get(NearPayload.serializer(), "/near", mapOf("lat" to lat.toString(), "lng" to lng.toString())).place

    override suspend fun toursGrouped(from: String?): ToursGrouped =
        get(ToursGrouped.serializer(), "/tours-grouped", listOfNotNull(from?.let { "from" to it }).toMap())

    override suspend fun tourTransport(
        slug: String,
        from: String?,
        guests: Int,
        date: String?,
        operatorId: String?,
        time: String?,
        refresh: Int,
    ): TourTransport = get(
        TourTransport.serializer(),
        "/tour-transport/${AccountApi.seg(slug)}",
        listOfNotNull(
            from?.let { "from" to it },
            "guests" to guests.toString(),
            date?.let { "date" to it },
            operatorId?.let { "operatorId" to it },
            time?.let { "time" to it },
            refresh.takeIf { it > 0 }?.let { "refresh" to it.toString() },
        ).toMap(),
    )

    override suspend fun rentalsNear(kind: RentalKind, near: String?): RentalsNearPayload =
        get(RentalsNearPayload.serializer(), "/rentals-near/${kind.wire}", listOfNotNull(near?.let { "near" to it }).toMap())

    /** The wire form of [DraftQuote]. */
    @Serializable
    private data class DraftCreated(
        val draftId: String,
        val total: Double? = null,
        val payNow: Double? = null,
        val payLater: Double? = null,
        val mode: String? = null,
        val transport: DraftTransport? = null,
    )

    companion object {
        private const val PREFIX = AccountApi.PREFIX

        /** The app's one HTTP client: every backend call and the voucher PDF download. */
        val defaultClient: OkHttpClient = OkHttpClient()
    }
}
