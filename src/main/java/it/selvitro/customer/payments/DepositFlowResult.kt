/*
 * Reduces deposit outcomes to a closed set of results. The of function maps a thrown error onto
 * that set, attaching the caller's ref to results about the booking and the caller's offline or
 * generic text to failures.
 */
package it.selvitro.customer.payments

import it.selvitro.customer.api.ApiError

/** The closed deposit result vocabulary. */
sealed interface DepositFlowResult {
    /** The deposit was paid. */
    data class Booked(val ref: String) : DepositFlowResult

    data object Canceled : DepositFlowResult

    /** Payment is still processing. */
    data class Pending(val ref: String) : DepositFlowResult

    data object Expired : DepositFlowResult
    data object Unavailable : DepositFlowResult

    /** Any other failure, carrying the message to show. */
    data class Failed(val message: String) : DepositFlowResult

    /**
     * A conflict code such as "deposit:already_paid" is matched on "already_paid" and gives
     * Booked(ref); a code without ':' is compared whole. Unavailable codes are always compared
     * whole.
     */
    companion object {
        /** Maps an error into the closed vocabulary; conflict codes are matched on their last ':' segment. */
        fun of(error: Throwable, ref: String, offline: String, failed: String): DepositFlowResult =
            when (error) {
                is ApiError.Conflict -> when (error.code.substringAfterLast(':')) {
                    "already_paid" -> Booked(ref)
                    "expired" -> Expired
                    "unavailable" -> Unavailable
                    else -> Failed(failed)
                }
                is ApiError.Unavailable -> when (error.code) {
                    "payment_processing" -> Pending(ref)
                    else -> Failed(failed)
                }
                // Offline is matched by equality, and it is the only case that gets the offline
                // message.
                ApiError.Offline -> Failed(offline)
                else -> Failed(failed)
            }
    }
}
