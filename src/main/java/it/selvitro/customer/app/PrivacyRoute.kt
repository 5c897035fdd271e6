/*
 * Serializable singleton that carries no data, so only its type identifies it.
 */
package it.selvitro.customer.app

import kotlinx.serialization.Serializable

@Serializable data object PrivacyRoute
