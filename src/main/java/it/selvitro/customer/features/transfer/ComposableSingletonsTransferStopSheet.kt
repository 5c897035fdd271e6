/*
 * One fixed leading icon for the transfer stop sheet: an outlined pin-drop icon at 20 dp tinted
 * BkColor.faint. With a null contentDescription, accessibility services skip it, so any meaning
 * must come from nearby text.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor

/** Shared content used by the transfer stop sheet. */
internal object `ComposableSingletons$TransferStopSheetKt` {
    /**
     * As an object val, the same lambda instance is passed on each recomposition.
     */
    internal val `lambda$_1962816660`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.PinDrop,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = BkColor.faint,
        )
    }
}
