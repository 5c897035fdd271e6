package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/** Navigation destination for the Explore screen (palettes, collections and creations). */
@Serializable
data object ExploreRoute
