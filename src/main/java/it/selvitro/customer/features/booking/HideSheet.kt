package it.selvitro.customer.features.booking

import androidx.compose.material3.SheetState

/** Hides the sheet. */
suspend fun hideSheet(sheetState: SheetState) = sheetState.hide()
