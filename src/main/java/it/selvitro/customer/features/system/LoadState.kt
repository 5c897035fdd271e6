/*
 * Models an asynchronous load as idle, loading, loaded or failed; because the type is covariant,
 * the Nothing cases fit any T.
 */
package it.selvitro.customer.features.system

import it.selvitro.customer.api.ApiError

/** Stato di un caricamento asincrono. */
sealed interface LoadState<out T> {
    data object Idle : LoadState<Nothing>
    data object Loading : LoadState<Nothing>
    data class Loaded<T>(val value: T) : LoadState<T>
    data class Failed(val error: ApiError) : LoadState<Nothing>
}
