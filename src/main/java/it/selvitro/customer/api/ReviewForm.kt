/*
 * Defines a serializable record whose only required field is token; every other field has a
 * default.
 */
package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * Because of these defaults, decoding accepts input that leaves out any field except token.
 */
@Serializable
data class ReviewForm(
    val token: String,
    val ref: String? = null,
    val vertical: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val personName: String? = null,
    val categories: List<String> = emptyList(),
    val defaultName: String? = null,
    val nameInitial: String? = null,
    val limited: Boolean = false,
    val alreadyReviewed: Boolean = false,
)
