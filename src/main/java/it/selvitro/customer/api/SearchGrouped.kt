package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Grouped search results. Every list field uses a lossy sub-serializer and
 * `place` a lenient one, so that bad items are dropped instead of failing
 * the whole response.
 */
@Serializable
data class SearchGrouped(
    val from: PlaceRef? = null,
    @Serializable(with = LenientPlaceRef::class)
    val place: PlaceRef? = null,
    @Serializable(with = LossyTourItems::class)
    val guided: List<TourItem> = emptyList(),
    @Serializable(with = LossyTourItems::class)
    val driver: List<TourItem> = emptyList(),
    @Serializable(with = LossySearchTransfers::class)
    val transfers: List<SearchTransfer> = emptyList(),
    @Serializable(with = LossyTourItems::class)
    val stopovers: List<TourItem> = emptyList(),
    @Serializable(with = LossyTourItems::class)
    val experiences: List<TourItem> = emptyList(),
    @Serializable(with = LossyProductCards::class)
    val others: List<ProductCard> = emptyList(),
    @Serializable(with = LossyTourItems::class)
    val elsewhere: List<TourItem> = emptyList(),
    @Serializable(with = LossySearchPlaced::class)
    val boats: List<SearchPlaced> = emptyList(),
    @Serializable(with = LossySearchPlaced::class)
    val stays: List<SearchPlaced> = emptyList(),
    @Serializable(with = LossySearchPlaced::class)
    val rentals: List<SearchPlaced> = emptyList(),
    @Serializable(with = LossySearchPlaced::class)
    val services: List<SearchPlaced> = emptyList(),
)
