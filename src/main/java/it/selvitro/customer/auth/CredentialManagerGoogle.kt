/*
 * Gets a Google ID token by opening the Credential Manager account picker with the configured web
 * client ID and the caller's hashed nonce. Every failure becomes an AuthError: Cancelled if the
 * user dismisses the picker, ProviderUnavailable for anything else. An atomic flag lets only one
 * picker run at a time, and it is released however the call ends.
 */
package it.selvitro.customer.auth

import android.app.Activity

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

import it.selvitro.customer.app.CustomerConfig

import java.util.concurrent.atomic.AtomicBoolean
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Implementazione di [GoogleIdTokenSource] tramite Android Credential Manager
 * (`GetSignInWithGoogleOption`, sign-in con Google).
 */
class CredentialManagerGoogle(
    private val activity: Activity,
    private val webClientId: String = CustomerConfig.googleWebClientId,
) : GoogleIdTokenSource {

    /**
     * True while a picker is open; compareAndSet claims it atomically, so two quick taps cannot
     * both proceed.
     */
    private val inFlight = AtomicBoolean(false)

    override suspend fun idToken(hashedNonce: String): String {
        // Guardia contro picker concorrenti (doppio tap): la seconda chiamata
        // annulla pulito.
        if (!inFlight.compareAndSet(false, true)) {
            throw AuthError.Cancelled
        }
        try {
            // Flusso "Sign in with Google" con il nonce (hash) passato dal chiamante.
            val option = GetSignInWithGoogleOption.Builder(webClientId)
                .setNonce(hashedNonce)
                .build()

            val request = GetCredentialRequest(listOf(option))
            // Suspends until the user picks an account or the request fails; the Activity hosts
            // the picker UI.
            val credential = CredentialManager.create(activity).getCredential(activity, request).credential

            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                try {
                    return GoogleIdTokenCredential.createFrom(credential.data).idToken
                } catch (e: GoogleIdTokenParsingException) {
                    throw AuthError.ProviderUnavailable
                }
            }
            // Any credential that is not a Google ID token is rejected the same way as an
            // unparsable one.
            throw AuthError.ProviderUnavailable
        } catch (e: GetCredentialCancellationException) {
            // schermata account picker chiusa dall'utente (back / tap fuori).
            throw AuthError.Cancelled
        } catch (e: GetCredentialException) {
            // Play Services assente, errore di configurazione client ID, ecc.
            throw AuthError.ProviderUnavailable
        } finally {
            // Runs on every exit from the try, so a later tap can open the picker again; a
            // rejected concurrent call throws before the try and never clears the running call's
            // flag.
            inFlight.set(false)
        }
    }
}

/*
 * Supplies a Compose-remembered Google ID-token source, or null when no Google client is
 * configured or no Activity wraps the current context. It finds the Activity by unwrapping
 * ContextWrapper layers.
 */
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
