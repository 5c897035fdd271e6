/*
 * Wraps PlaceRef's generated serializer in LenientBlockSerializer so a wrong-shaped block is
 * tolerated.
 */
package it.selvitro.customer.api

object LenientPlaceRef : LenientBlockSerializer<PlaceRef>(PlaceRef.serializer())
