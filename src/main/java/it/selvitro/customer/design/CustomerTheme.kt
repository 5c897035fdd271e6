/*
 * Supplies the customer app's Material theme, its current language, fixed text sizing and
 * localized strings. The language flows down through LocalAppLanguage, and rememberStrings
 * combines it with the context and configuration to build an AndroidStrings. fixedSp gives text
 * sizes that ignore the user's font scale.
 */
package it.selvitro.customer.design

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalDensity

import it.selvitro.core.design.BkColor
import it.selvitro.customer.app.AndroidStrings
import it.selvitro.customer.app.Strings

/**
 * This is a static local, so changing the provided language recomposes everything under the
 * provider, and readers outside any provider get "en".
 */
val LocalAppLanguage: ProvidableCompositionLocal<String> = staticCompositionLocalOf { "en" }

@Composable
internal fun fixedSp(value: Float): TextUnit {
  val density = LocalDensity.current
  // Dividing by fontScale cancels the system scaling: at fontScale 1.3, fixedSp(13f) gives 10 sp,
  // which renders as 13 sp.
  return (value / density.fontScale).sp
}

@Composable
internal fun rememberStrings(): Strings {
  val context = LocalContext.current
  val language = LocalAppLanguage.current
  val configuration = LocalConfiguration.current
  // The keys include the configuration, so a locale or resources change rebuilds the strings
  // instead of keeping a stale instance.
  return remember(context, language, configuration) {
    AndroidStrings(context.resources, language)
  }
}

@Composable
internal fun CustomerMaterialTheme(content: @Composable () -> Unit) {
  MaterialTheme(
      colorScheme = lightColorScheme(
          primary = BkColor.azure,
          onPrimary = Color.White,
          primaryContainer = BkColor.glow,
          onPrimaryContainer = BkColor.ink,
          secondary = BkColor.azure,
          onSecondary = Color.White,
          background = BkColor.screen,
          onBackground = BkColor.ink,
          surface = BkColor.card,
          onSurface = BkColor.ink,
          surfaceVariant = BkColor.card2,
          onSurfaceVariant = BkColor.muted,
          error = BkColor.danger,
          outline = BkColor.line2,
          outlineVariant = BkColor.line,
          surfaceContainerLowest = BkColor.card,
          surfaceContainer = BkColor.card,
          surfaceContainerHigh = BkColor.card,
          surfaceContainerHighest = BkColor.card2,
          surfaceContainerLow = BkColor.card,
      ),
      content = content,
  )
}
