/*
 * Singleton serializer for lists of the nested ProductDetail.GroupTier type, using its generated
 * serializer.
 */
package it.selvitro.customer.api

object LossyGroupTiers : LossyListSerializer<ProductDetail.GroupTier>(ProductDetail.GroupTier.serializer())
