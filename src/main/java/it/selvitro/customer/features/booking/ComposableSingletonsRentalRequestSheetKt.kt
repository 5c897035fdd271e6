/*
 * Composable lambdas that draw the minus and plus icons in the ink tint, with no content
 * description. They are held as values so both can be reused wherever a stepper needs them.
 */
package it.selvitro.customer.features.booking

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import it.selvitro.core.design.BkColor

internal val rentalRemoveIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Outlined.Remove, contentDescription = null, tint = BkColor.Ink)
}

internal val rentalAddIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Outlined.Add, contentDescription = null, tint = BkColor.Ink)
}
