/*
 * Builds the shared lenient Json configuration and a helper that turns a numeric JSON primitive
 * into an Int only when it holds an exact whole value inside Int range.
 */
package it.selvitro.customer.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Project-wide lenient JSON instance:
 *
 *  - `ignoreUnknownKeys = true`        fields the client doesn't know are skipped.
 *  - `explicitNulls = false`           null-valued nullable fields are omitted on write.
 *  - `encodeDefaults = true`           properties with default values are still written.
 */
val CustomerJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

/** [CustomerJson] under the lower-case name the stores and caches import. */
@get:JvmName("customerJson")
val customerJson: Json get() = CustomerJson

/**
 * Parses a whole-number JSON primitive into an [Int]. Returns `null` for string-typed,
 * non-numeric, fractional or out-of-range input.
 */
internal fun JsonPrimitive.wholeNumber(): Int? {
    // A quoted "5" is rejected here even though its content is numeric.
    if (isString) return null
    val d = doubleOrNull ?: return null
    // 3.0 passes because rint gives 3.0, while 3.5 fails because rint gives 4.0; the >= check also
    // rejects Int.MAX_VALUE and Int.MIN_VALUE themselves.
    if (d != Math.rint(d) || kotlin.math.abs(d) >= Int.MAX_VALUE) return null
    return d.toInt()
}
