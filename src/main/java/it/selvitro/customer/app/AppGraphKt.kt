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
