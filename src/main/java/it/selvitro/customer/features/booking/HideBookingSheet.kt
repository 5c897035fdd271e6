/*
 * Suspends until the given bottom sheet has finished hiding.
 */
package it.selvitro.customer.features.booking

import androidx.compose.material3.SheetState

/** Hides the booking sheet. */
internal suspend fun hideBookingSheet(sheetState: SheetState) {
    sheetState.hide()
}
