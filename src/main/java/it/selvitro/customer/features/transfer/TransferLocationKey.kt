package it.selvitro.customer.features.transfer

import it.selvitro.customer.api.TransferLocation

/** Maps a list index to the key of the [TransferLocation] at that index in [items]. */
internal class TransferLocationKey(
    private val key: (TransferLocation) -> Any,
    private val items: List<TransferLocation>,
) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
