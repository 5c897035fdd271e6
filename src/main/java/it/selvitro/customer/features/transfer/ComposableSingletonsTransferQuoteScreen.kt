/*
 * Header for the first step of the transfer quote form, always shown active with step 1 and
 * form_transfer_s1 as its eyebrow; the object val keeps one lambda instance across recompositions.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import it.selvitro.customer.R
import it.selvitro.customer.features.form.FormStepHeader

/** Shared content used by the transfer quote screen. */
internal object `ComposableSingletons$TransferQuoteScreenKt` {
    internal val `lambda$_294336290`: @Composable () -> Unit = {
        FormStepHeader(
            step = 1,
            eyebrow = stringResource(R.string.form_transfer_s1),
            active = true,
        )
    }
}
