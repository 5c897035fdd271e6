package it.selvitro.customer.features.product

import androidx.compose.runtime.Composable

/** Empty slot content for the rental bottom sheet; the flag is ignored. */
val rentalSheetContent: @Composable (flag: Boolean) -> Unit = {}
