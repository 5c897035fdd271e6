package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyTours : LossyListSerializer<TransferAddonsCatalog.Tour>(TransferAddonsCatalog.Tour.serializer())
