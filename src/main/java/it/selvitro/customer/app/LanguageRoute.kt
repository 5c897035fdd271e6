package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/** Navigation destination for the language picker. */
@Serializable
data object LanguageRoute
