package it.selvitro.customer.design

import androidx.compose.ui.graphics.Color

/**
 * A circular icon button's look: [Primary], or one of the colored [Solid]/[Outline] treatments.
 */
sealed interface IconButtonLook {
    /** The default primary look. */
    data object Primary : IconButtonLook
    /** Filled disc with its own fill, foreground and border colors. */
    data class Solid(val fill: Color, val foreground: Color, val border: Color) : IconButtonLook
    /** Disc with a tinted icon and a colored ring, over [fill] (none when null). */
    data class Outline(val tint: Color, val border: Color, val fill: Color? = null) : IconButtonLook
}
