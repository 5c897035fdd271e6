/*
 * Builds query parameters for product lookups.
 */
package it.selvitro.customer.api

/**
 * Builder for the products-query map: `near` when given, `departure` when not
 * blank.
 */
internal fun productQuery(
    near: String?,
    departure: String?,
): Map<String, String> = buildMap {
    if (near != null) put("near", near)
    // Only near is checked for null, so an empty near is kept, while a blank departure such as " "
    // is dropped.
    if (!departure.isNullOrBlank()) put("departure", departure)
}
