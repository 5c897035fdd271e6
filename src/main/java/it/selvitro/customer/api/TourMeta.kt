package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/** One theme/category page: its name, summary figures and the tours classified under it. */
@Serializable
data class TourMeta(
    val key: String,
    val name: String,
    @Serializable(LenientIntSerializer::class) val count: Int = 0,
    @Serializable(LenientNullableIntSerializer::class) val durationMinMinutes: Int? = null,
    @Serializable(LenientNullableIntSerializer::class) val durationMaxMinutes: Int? = null,
    @Serializable(LenientDoubleSerializer::class) val fromPrice: Double? = null,
    @Serializable(LenientIntSerializer::class) val pricedCount: Int = 0,
    @Serializable(TolerantUrlSerializer::class) val imageUrl: String? = null,
    @Serializable(LossyTourItems::class) val tours: List<TourItem> = emptyList(),
)
