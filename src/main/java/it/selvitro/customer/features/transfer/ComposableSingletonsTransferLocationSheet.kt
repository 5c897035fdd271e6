/*
 * Two fixed pieces of content for the transfer location sheet: an empty spacer item for a lazy
 * list and a WhatsApp glyph. Both are object vals, so each lambda instance is reused across
 * recompositions.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.WhatsAppGlyph

/** Shared content used by the transfer location sheet. */
internal object `ComposableSingletons$TransferLocationSheetKt` {
    // Trailing list item that keeps the content clear of the navigation bar.
    internal val `lambda$1923450954`: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.navigationBarsPadding())
    }

    /**
     * Takes no receiver, so it fits a plain () -> Unit slot; size and tint are fixed at 24 dp and
     * BkColor.ink.
     */
    internal val `lambda$1145244602`: @Composable () -> Unit = {
        WhatsAppGlyph(size = 24.dp, tint = BkColor.ink)
    }
}
