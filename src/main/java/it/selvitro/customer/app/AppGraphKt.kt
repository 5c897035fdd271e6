/*
 * Exposes the AppGraph to Compose as a static composition local, which must be provided above any
 * composable that reads it.
 */
@file:JvmName("AppGraphKt")

package it.selvitro.customer.app

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Grafo esposto a Compose. Senza un valore fornito, l'accesso lancia
 *  IllegalStateException. */
val LocalAppGraph: ProvidableCompositionLocal<AppGraph> = staticCompositionLocalOf<AppGraph> {
    error("AppGraph non fornito")
}

/** [LocalAppGraph] under the lower-case name some screens import. */
@get:JvmName("localAppGraph")
val localAppGraph: ProvidableCompositionLocal<AppGraph> get() = LocalAppGraph
