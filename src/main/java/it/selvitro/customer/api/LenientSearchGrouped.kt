/*
 * Wraps SearchGrouped's generated serializer in LenientBlockSerializer so a wrong-shaped block is
 * tolerated.
 */
package it.selvitro.customer.api

object LenientSearchGrouped : LenientBlockSerializer<SearchGrouped>(SearchGrouped.serializer())
