package it.selvitro.customer.api

/** Vedi [LossyListSerializer]. */
internal object LossyStops : LossyListSerializer<TransferAddonsCatalog.Stop>(TransferAddonsCatalog.Stop.serializer())
