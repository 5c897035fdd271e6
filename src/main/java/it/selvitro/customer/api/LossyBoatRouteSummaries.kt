/*
 * Singleton serializer for BoatRouteSummary lists, handing LossyListSerializer the generated
 * element serializer.
 */
package it.selvitro.customer.api

object LossyBoatRouteSummaries : LossyListSerializer<BoatRouteSummary>(BoatRouteSummary.serializer())
