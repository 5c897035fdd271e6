/*
 * Supplies a single shared composable lambda that draws the avatar button.
 */
package it.selvitro.customer.features.trips

import androidx.compose.runtime.Composable
import it.selvitro.customer.features.auth.AvatarButton

internal val avatarButtonLambda: @Composable () -> Unit =
    @androidx.compose.runtime.Composable { AvatarButton() }
