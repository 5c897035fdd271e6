/*
 * Forwards every argument, unchanged and in the same order, to sendCode and returns its result.
 */
package it.selvitro.customer.features.lookup

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import it.selvitro.customer.features.auth.EmailCodeModel
import java.time.Instant

/**
 * Suspends for as long as sendCode does and adds no handling of its own.
 */
internal suspend fun phoneVerifySendStep3(
    focusManager: FocusManager,
    model: PhoneVerifyModel,
    code: EmailCodeModel,
    codeError: MutableState<String?>,
    offline: MutableState<Boolean>,
    now: MutableState<Instant>
) = sendCode(focusManager, model, code, codeError, offline, now)
