package it.selvitro.customer.debug

import androidx.compose.runtime.Composable
import it.selvitro.customer.app.LaunchOptions

/**
 * No-op lookup presenter.
 */
@Composable
fun DebugLookupPresenter(options: LaunchOptions) = Unit
