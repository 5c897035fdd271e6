/*
 * Holds a module-internal serializable reply with a single boolean flag.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * A missing ok field decodes as true, from its default.
 */
@Serializable
internal data class Ok(val ok: Boolean = true)
