package it.selvitro.customer.features.transfer

/** Default content type for the location list: null for every item. */
internal object TransferLocationNullKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
