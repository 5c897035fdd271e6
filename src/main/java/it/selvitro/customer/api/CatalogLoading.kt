/*
 * Suspend contract for loading catalog data. Overloads with extra filters drop them by default and
 * delegate to a shorter variant, so only product, availability, tourOperators and destination must
 * be implemented.
 */
package it.selvitro.customer.api

/**
 * Loading della vetrina prodotti (catalogo).
 */
interface CatalogLoading {
    suspend fun product(kind: ProductKind, slug: String): ProductDetail
    suspend fun product(kind: ProductKind, slug: String, near: String?): ProductDetail =
        product(kind, slug)
    /**
     * The default chain drops departure, then near, and ends at the two-argument product.
     */
    suspend fun product(kind: ProductKind, slug: String, near: String?, departure: String?): ProductDetail =
        product(kind, slug, near)
    suspend fun availability(kind: ProductKind, id: String, month: String): AvailabilityMonth
    /** Tour operator dell'escursione. */
    suspend fun tourOperators(slug: String): List<TourOperator>
    /**
     * The default wraps tourOperators(slug) in a TourOperatorsPayload.
     */
    suspend fun tourOffers(slug: String): TourOperatorsPayload =
        TourOperatorsPayload(tourOperators(slug))
    /**
     * The default ignores date and guests, so results are not narrowed by day or party size.
     */
    suspend fun tourOffers(slug: String, date: String?, guests: Int): TourOperatorsPayload =
        tourOffers(slug)
    /** Modalità di consegna del veicolo a noleggio; lista vuota se non supportata. */
    suspend fun rentalDeliveryOptions(productId: String): List<RentalDeliveryOption> = emptyList()
    /** Pagina pubblica di una destinazione; di default `from` viene ignorato. */
    suspend fun destination(slug: String): DestinationPayload
    suspend fun destination(slug: String, from: String?): DestinationPayload = destination(slug)
    /** Date disponibili di un'esperienza; di default nessuna. */
    suspend fun experienceAvailability(tourId: String, month: String?): ExperienceAvailability =
        ExperienceAvailability()
}
