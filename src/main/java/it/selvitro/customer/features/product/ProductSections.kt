package it.selvitro.customer.features.product

import androidx.compose.runtime.Composable

// Empty slot content for the product sections.
val sectionsContent: @Composable () -> Unit = {}
