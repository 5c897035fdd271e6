/*
 * Adds helpers over LoadState: one reads a loaded value, and one runs a suspending block and wraps
 * its result or error.
 */
@file:JvmName("LoadStateKt")

package it.selvitro.customer.features.system

import it.selvitro.customer.api.ApiError
import java.util.concurrent.CancellationException

/** Il valore se lo stato è [LoadState.Loaded], altrimenti `null`. */
val <T> LoadState<T>.valueOrNull: T?
    get() = (this as? LoadState.Loaded)?.value

/** [valueOrNull] in call form. */
@JvmName("valueOrNullOf")
fun <T> LoadState<T>.getValueOrNull(): T? = valueOrNull

/**
 * Esegue [block] e ne incapsula l'esito. Un errore che non sia un [ApiError]
 * diventa `ApiError.Server(-1)`; la cancellazione viene rilanciata.
 */
suspend fun <T> loadStateOf(block: suspend () -> T): LoadState<T> =
    try {
        LoadState.Loaded(block())
    } catch (e: CancellationException) {
        // This catch comes before the general one, so a cancelled coroutine stops instead of being
        // recorded as Failed.
        throw e
    } catch (e: Exception) {
        LoadState.Failed(e as? ApiError ?: ApiError.Server(-1))
    }
