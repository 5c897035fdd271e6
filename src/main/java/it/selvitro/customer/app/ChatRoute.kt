/*
 * Serializable value with a required source plus optional id and title.
 */
package it.selvitro.customer.app

import kotlinx.serialization.Serializable

@Serializable
data class ChatRoute(val source: String, val id: String? = null, val title: String? = null)
