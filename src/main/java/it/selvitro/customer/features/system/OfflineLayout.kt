/*
 * Derives the sizes of the offline screen from the font scale and from whether saved content is
 * shown.
 */
package it.selvitro.customer.features.system

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** La misura a cui il layout cambia, e i numeri che cambiano. */
object OfflineLayout {
    /** Testo grande da una scala di 1.3 in su. */
    fun isLargeText(fontScale: Float) = fontScale >= 1.3f

    const val SAVED_CONTENT_ALPHA = 0.45f

    /** Il contenuto salvato si mostra attenuato. */
    fun contentAlpha(savedContent: Boolean): Float =
        if (savedContent) SAVED_CONTENT_ALPHA else 1f

    /**
     * At a font scale of 1.2, titles get one line, banners two, and the card is 240 dp wide. From
     * 1.3 up, lines are unlimited and the card is 320 dp wide.
     */
    fun titleMaxLines(fontScale: Float): Int = if (isLargeText(fontScale)) Int.MAX_VALUE else 1

    fun bannerMaxLines(fontScale: Float): Int = if (isLargeText(fontScale)) Int.MAX_VALUE else 2

    /** Con il testo grande la card si allarga. */
    fun cardMaxWidth(fontScale: Float): Dp = if (isLargeText(fontScale)) 320.dp else 240.dp
}
