/*
 * Fixed slot contents for the transfer details card: two leading icons without a receiver and four
 * RowScope text-button labels. Each is a val on an object, so one instance is built once and
 * reused across recompositions. The icon lambdas fit plain () -> Unit slots, while the labels fit
 * button content slots laid out in a row.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.CalendarGlyph

/** Shared icons and text-button labels used by the transfer details card. */
internal object `ComposableSingletons$TransferDetailsCardKt` {
    /**
     * The calendar glyph is sized here at 23 dp, while the schedule icon's size is left to
     * RowIcon.
     */
    internal val `lambda$_1187987575`: @Composable () -> Unit = {
        CalendarGlyph(modifier = Modifier.size(23.dp))
    }

    internal val `lambda$1880346098`: @Composable () -> Unit = {
        RowIcon(Icons.Outlined.Schedule)
    }

    /**
     * OK and Cancel occur twice with identical content; each pair is separate, so changing one
     * leaves the other untouched.
     */
    internal val `lambda$1517472868`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_ok),
            color = BkColor.azure,
        )
    }

    internal val `lambda$_1330913562`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_cancel),
            color = BkColor.azure,
        )
    }

    internal val `lambda$1262050673`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_ok),
            color = BkColor.azure,
        )
    }

    internal val `lambda$_61128273`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_cancel),
            color = BkColor.azure,
        )
    }
}
