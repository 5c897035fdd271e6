package it.selvitro.customer.debug

import androidx.compose.runtime.Composable
import it.selvitro.customer.app.LaunchOptions

/**
 * No-op sign-in presenter.
 */
@Composable
fun DebugSignInPresenter(options: LaunchOptions) = Unit
