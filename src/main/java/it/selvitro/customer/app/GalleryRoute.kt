package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/** Navigation destination for the public Gallery screen. */
@Serializable
data object GalleryRoute
