/*
 * Fixed sizes for the row of code-entry boxes, plus the box width that fits a given row width.
 */
package it.selvitro.customer.features.auth

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object CodeBoxMetrics {
    val height: Dp = 64.dp
    val maxWidth: Dp = 56.dp
    val spacing: Dp = 10.dp

    /** Largest box width, up to [maxWidth], that fits [length] boxes and their gaps into [available]. */
    fun boxWidth(available: Dp, length: Int): Dp {
        val n = length.coerceAtLeast(1)
        // E.g. 400dp for 8 boxes: (400 - 70) / 8 = 41.25dp.
        val fitted = (available - spacing * (n - 1)) / n
        return fitted.coerceIn(0.dp, maxWidth)
    }
}
