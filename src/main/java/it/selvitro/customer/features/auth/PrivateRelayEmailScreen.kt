/*
 * The follow-up step for an Apple private-relay account: the customer adds a real address as a
 * secondary email, which the coordinator then verifies with a code. The address field is a
 * saveable state seeded from the prefill; submitting sends it through the coordinator and shows
 * relayErrorMessage for a failure. Skip ends the follow-up.
 */
package it.selvitro.customer.features.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.customer.R
import it.selvitro.customer.design.rememberStrings
import kotlinx.coroutines.launch

/**
 * Asks a private-relay account ([relayEmail]) for an address bookings can be matched against.
 * [prefill] seeds the field (debug fixtures).
 */
@Composable
fun PrivateRelayEmailScreen(
    relayEmail: String,
    coordinator: PostSignInCoordinator,
    prefill: String? = null,
) {
    // The localized strings are kept so a failure can be turned into text after the coroutine
    // finishes.
    val strings = rememberStrings()
    val scope = rememberCoroutineScope()
    // Only the address is saveable, so it survives rotation; busy and error use plain remember and
    // start over as false and null after recreation.
    val email = rememberSaveable { mutableStateOf(prefill.orEmpty()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Both the keyboard's Go action and the Next button call this, so they share the same busy
    // guard.
    val submit = {
        if (!busy) {
            // Busy is set before the coroutine starts, so a second tap in the same frame sees true
            // and is ignored.
            busy = true
            error = null
            scope.launch {
                // The email state holder is passed rather than its current string; a null result
                // means no failure.
                val failure = onMain { SendEmailFailureCallback(coordinator, email)() }
                // A null failure leaves the error cleared; any failure is mapped to display text
                // through relayErrorMessage.
                error = failure?.let { PostSignInCoordinator.relayErrorMessage(it, strings) }
                // Busy is cleared after both outcomes, which enables the field and the button
                // again.
                busy = false
            }
        }
    }
    // The outer column fills the screen and scrolls; the inner column limits the content width.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).testTag("screen.relay"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 360dp phone gets a full-width column with 24dp padding; an 800dp tablet gets a 520dp
        // column, centred with 140dp on each side.
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PostSignInBrand()
            Text(
                stringResource(R.string.relay_title),
                Modifier.fillMaxWidth().semantics { heading() },
                style = TextStyle(color = BkColor.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp),
            )
            // The relay address is put into the body text, so the customer sees which address
            // needs a replacement.
            Text(
                stringResource(R.string.relay_body, relayEmail),
                Modifier.fillMaxWidth(),
                style = TextStyle(color = BkColor.muted, fontSize = 16.sp, lineHeight = 22.sp),
            )
            // Editing clears the error, so the outline and the error line disappear. Input is
            // disabled while a submit runs.
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it; error = null },
                modifier = Modifier.fillMaxWidth().testTag("relay.email"),
                label = { Text(stringResource(R.string.signin_email_label)) },
                singleLine = true,
                enabled = !busy,
                isError = error != null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { submit() }),
            )
            // The error line appears only while there is an error.
            error?.let { AuthErrorLine(it, tag = "relay.error") }
            // The button shows its loading state for as long as busy is true.
            BkPrimaryButton(
                text = stringResource(R.string.common_next),
                onClick = { submit() },
                modifier = Modifier.testTag("relay.continue"),
                loading = busy,
            )
            // Skip goes straight to the coordinator and does not check busy.
            LinkButton(stringResource(R.string.relay_skip), "relay.skip") { coordinator.skip() }
        }
    }
}
