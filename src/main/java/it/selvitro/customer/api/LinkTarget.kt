/*
 * Serializable single-field holder for a target string, visible only within this file.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

@Serializable
private data class LinkTarget(val target: String)
