package it.selvitro.customer.features.transfer

import it.selvitro.customer.api.TransferLocation

/** Maps a list index to the content type of the [TransferLocation] at that index in [items]. */
internal class TransferLocationContentType(
    private val contentType: (TransferLocation) -> Any?,
    private val items: List<TransferLocation>,
) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
