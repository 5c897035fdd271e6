package it.selvitro.customer.api

import kotlinx.serialization.Serializable

/**
 * A calculation line, tolerant by design: every field is optional.
 */
@Serializable
data class RigaCorsa(
    val kind: String = "",
    val label: String? = null,
    val value: String? = null,
    val text: String? = null,
    val note: String? = null,
    val pricing: String? = null,
    val amount: Double? = null,
) {
    /** Title: `label`, or if blank or absent `text`. */
    val title: String get() = label?.takeIf { it.isNotBlank() } ?: text.orEmpty()

    /** Secondary value: `value` when both it and `label` are not blank, otherwise null. */
    val subtitle: String? get() = if (!label.isNullOrBlank() && !value.isNullOrBlank()) value else null
}
