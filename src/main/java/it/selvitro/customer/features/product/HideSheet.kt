/*
 * Wraps SheetState.hide so callers can await dismissal inside a coroutine.
 */
package it.selvitro.customer.features.product

import androidx.compose.material3.SheetState

/**
 * Hides the sheet and suspends until it is hidden.
 */
suspend fun hideSheet(sheetState: SheetState) {
    sheetState.hide()
}
