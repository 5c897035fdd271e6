/*
 * The shared Json configuration of the core records: unknown keys are skipped, null nullable
 * fields are left out when writing, and default values are still written.
 */
package it.selvitro.core.model

import kotlinx.serialization.json.Json

/**
 * Configurazione JSON condivisa, usata anche da [ChatRecapOrNullSerializer].
 */
val bkJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}
