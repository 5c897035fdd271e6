/*
 * Stores one composable lambda that draws the WhatsApp glyph at 24 dp in the ink colour, ready to
 * reuse.
 */
package it.selvitro.customer.features.system

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.WhatsAppGlyph

/** Il glifo di WhatsApp a 24dp, in inchiostro. */
object ComposableSingletonsErrorStateScreenKt {
    internal val `lambda$565015407`: @Composable () -> Unit = {
        WhatsAppGlyph(24.dp, BkColor.ink)
    }
}
