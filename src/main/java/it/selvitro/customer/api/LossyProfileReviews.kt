package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyProfileReviews : LossyListSerializer<OperatorProfile.Review>(OperatorProfile.Review.serializer())
