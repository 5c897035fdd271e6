/*
 * Holds shared composable lambdas for the two sign-in button icons, each drawn 20 dp square.
 */
package it.selvitro.customer.features.trips

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import it.selvitro.customer.design.GoogleGlyph

internal val googleGlyphLambda: @Composable () -> Unit =
    @androidx.compose.runtime.Composable { GoogleGlyph(20.dp) }

/**
 * The icon has no content description and is tinted white.
 */
internal val mailOutlineLambda: @Composable () -> Unit =
    @androidx.compose.runtime.Composable { Icon(Icons.Outlined.MailOutline, null, Modifier.size(20.dp), Color.White) }
