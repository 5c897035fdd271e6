package it.selvitro.customer.api

/** Lossy list serializers: each one wraps the element serializer of its list type. */
object LossyBoatRouteBoats : LossyListSerializer<BoatRouteBoat>(BoatRouteBoat.serializer())
