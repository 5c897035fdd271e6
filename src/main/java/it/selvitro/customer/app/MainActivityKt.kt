/*
 * Maps each key in an intent's extras to its raw value, or returns an empty map when the intent
 * has no extras.
 */
@file:JvmName("MainActivityKt")

package it.selvitro.customer.app

import android.content.Intent

private fun extrasMap(intent: Intent): Map<String, Any?> {
    val bundle = intent.extras ?: return emptyMap()
    @Suppress("DEPRECATION") // Bundle.get(String) is deprecated but reads values of any type.
    return bundle.keySet().associateWith { bundle.get(it) }
}
