package it.selvitro.customer.api

/**
 * Tolerant [KSerializer] for a single [BookingPreview] (nullable). A contract break degrades to
 * `null` instead of failing the enclosing decode.
 */
internal object TolerantPreview : TolerantObjectSerializer<BookingPreview>(BookingPreview.serializer())
