package it.selvitro.customer.app

/** An inbound deep link together with the URL it was parsed from. */
data class IncomingLink(val link: DeepLink, val url: String)
