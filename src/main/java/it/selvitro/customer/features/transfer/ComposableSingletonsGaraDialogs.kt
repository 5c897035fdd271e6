/*
 * Ready-made label contents for the gara dialogs' text buttons, each a RowScope composable that
 * shows one localized string in a design-system color. Because they are vals on an object, each
 * lambda is built once and the same instance is passed on every recomposition. Callers pick a
 * label by its val; the values share no state and need no call order.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R

/** Shared text-button labels used by the gara dialogs. */
internal object `ComposableSingletons$GaraDialogsKt` {
    /**
     * Only the save label is set in SemiBold; every other label keeps the default weight.
     */
    internal val `lambda$588649595`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.gara_save),
            color = BkColor.azure,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Remove is drawn in BkColor.danger rather than azure, so it stands apart from the other
     * labels.
     */
    internal val `lambda$_177983042`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.gara_remove),
            color = BkColor.danger,
        )
    }

    internal val `lambda$1385984405`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_cancel),
            color = BkColor.azure,
        )
    }

    internal val `lambda$_612648591`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_ok),
            color = BkColor.azure,
        )
    }

    /**
     * Cancel and OK occur in three separate pairs with identical content, so editing one val
     * changes only the dialog that uses it.
     */
    internal val `lambda$_202038225`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_cancel),
            color = BkColor.azure,
        )
    }

    internal val `lambda$236037411`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_ok),
            color = BkColor.azure,
        )
    }

    internal val `lambda$1634991013`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_cancel),
            color = BkColor.azure,
        )
    }
}
