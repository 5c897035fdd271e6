/*
 * Supplies a Compose-remembered Google ID-token source, or null when no Google client is
 * configured or no Activity wraps the current context. It finds the Activity by unwrapping
 * ContextWrapper layers.
 */
package it.selvitro.customer.auth

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import it.selvitro.customer.app.CustomerConfig

@Composable
fun rememberGoogleIdTokenSource(): GoogleIdTokenSource? {
    val context = LocalContext.current
    // Keyed on context, so a new context rebuilds the source.
    return remember(context) {
        // Only available with a configured Google client and a host Activity.
        if (!CustomerConfig.hasGoogleClient) return@remember null
        val activity = context.findActivity() ?: return@remember null
        CredentialManagerGoogle(activity)
    }
}

private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
