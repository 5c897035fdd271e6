package it.selvitro.customer.features.booking

import kotlinx.serialization.Serializable

/** Envelope di trasporto per l'item: il discriminatore è [type], i dati
 *  stanno in [product] OPPURE in [transfer]. */
@Serializable
internal class ItemEnvelope(
    val type: String,
    val product: BookingIntent.Product? = null,
    val transfer: BookingIntent.Transfer? = null,
)
