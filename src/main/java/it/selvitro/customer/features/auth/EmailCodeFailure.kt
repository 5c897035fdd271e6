/*
 * Closed set of reasons a code check can fail; both Locked variants carry a wait in seconds,
 * Message an optional text.
 */
package it.selvitro.customer.features.auth

sealed interface EmailCodeFailure {
    data class Message(val text: String?) : EmailCodeFailure
    data class Locked(val seconds: Int) : EmailCodeFailure
    data class LockedNeedsNewCode(val seconds: Int) : EmailCodeFailure
    data object Invalid : EmailCodeFailure
    data object Offline : EmailCodeFailure
}
