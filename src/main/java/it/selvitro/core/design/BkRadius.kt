/*
 * Corner radii shared by buttons and fields, so every control rounds the same way.
 */
package it.selvitro.core.design

import androidx.compose.ui.unit.dp

/** Corner radius tokens. */
object BkRadius {
    /** Full-size buttons (52dp tall). */
    val button = 16.dp
    /** Compact buttons (44-48dp tall). */
    val buttonSmall = 12.dp
    /** Text fields and search boxes. */
    val field = 12.dp
}
