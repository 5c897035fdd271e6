package it.selvitro.customer.app

import kotlinx.serialization.Serializable

/** Route of the messages screen. */
@Serializable
data object MessagesRoute
