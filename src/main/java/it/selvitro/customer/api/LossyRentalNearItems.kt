package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyRentalNearItems : LossyListSerializer<RentalNearItem>(RentalNearItem.serializer())
