/*
 * Supplies a LinkOpener for the current composition, built from the local Context and the
 * localized no-app message.
 */
@file:JvmName("ExternalLinksKt")

package it.selvitro.customer.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import it.selvitro.customer.R

/**
 * Composition entry point for the native-app handoffs. The "no app installed"
 * message is read here (a composable context) and passed to the remembered
 * [LinkOpener].
 */
@Composable
fun rememberLinkOpener(): LinkOpener {
    val context = LocalContext.current
    val noAppMessage = stringResource(R.string.common_no_app)
    // Keyed on both values, so a new context or a changed message rebuilds the opener; other
    // recompositions reuse the same instance.
    return remember(context, noAppMessage) {
        LinkOpener(context, noAppMessage)
    }
}
