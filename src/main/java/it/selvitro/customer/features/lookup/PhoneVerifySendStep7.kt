/*
 * Performs the same pass-through to sendCode as phoneVerifySendStep3, with the same six arguments
 * in the same order.
 */
package it.selvitro.customer.features.lookup

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import it.selvitro.customer.features.auth.EmailCodeModel
import java.time.Instant

/**
 * Writes none of the mutable states itself; any updates to them happen inside sendCode.
 */
internal suspend fun phoneVerifySendStep7(
    focusManager: FocusManager,
    model: PhoneVerifyModel,
    code: EmailCodeModel,
    codeError: MutableState<String?>,
    offline: MutableState<Boolean>,
    now: MutableState<Instant>
) = sendCode(focusManager, model, code, codeError, offline, now)
