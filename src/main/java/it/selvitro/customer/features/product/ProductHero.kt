package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

// Empty slot content for the hero box.
val heroContent: @Composable BoxScope.() -> Unit = {}
