/*
 * Holds one shared row-scoped composable lambda that draws nothing, created once and reused by
 * every caller.
 */
package it.selvitro.customer.features.form

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Empty row content used by FormKit. */
internal object ComposableSingletonsFormKitKt {
    val `lambda-1641551441`: @Composable RowScope.() -> Unit = {}
}
