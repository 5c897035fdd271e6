/*
 * Serializable single-field holder for a target string, visible within the module.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
internal data class LinkTarget(val target: String)
