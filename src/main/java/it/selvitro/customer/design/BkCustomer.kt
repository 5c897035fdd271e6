/*
 * Groups customer-app design tokens into nested objects for colours, sizes, spacing, radii and
 * type sizes. The colours are computed once, on first access to Colors, by blending core palette
 * colours toward black, white or another palette colour. All other tokens are fixed dp and sp
 * constants.
 */
package it.selvitro.customer.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

/**
 * Customer-app-local design tokens; the colours are derived from [BkColor].
 */
object BkCustomer {
    object Colors {
        /**
         * The fraction is the share of the second colour, so 0.30 keeps 70% of BkColor.ok and
         * mixes in 30% black. A higher fraction gives a darker ink.
         */
        val okInk = lerp(BkColor.ok, Color.Black, 0.30f)
        val amberText = lerp(BkColor.amber, Color.Black, 0.35f)
        val dangerInk = lerp(BkColor.danger, Color.Black, 0.15f)
        val night = lerp(BkColor.ink, Color.Black, 0.35f)
        /**
         * This blends toward azure2 rather than black or white, moving ink 20% of the way to it.
         */
        val navyLight = lerp(BkColor.ink, BkColor.azure2, 0.20f)
        val azureLight = lerp(BkColor.azure, Color.White, 0.08f)
        /** Text on the amber wash; the same ink as [amberText]. */
        val amberInk get() = amberText
        @get:JvmName("getAmberTextToken") val AmberText get() = amberText
        @get:JvmName("getOkInkToken") val OkInk get() = okInk
        @get:JvmName("getDangerInkToken") val DangerInk get() = dangerInk
    }
    object Size {
        val chipHeight = 36.dp
        val signInPillHeight = 32.dp
        val minTouch = 48.dp          // minimum touch target
        /** Thickness of separators. */
        val hairline = 1.dp
        @get:JvmName("getMinTouchToken") val MinTouch get() = minTouch
    }
    object Spacing {
        val xs = 4.dp; val s = 8.dp; val m = 12.dp; val l = 16.dp; val xl = 24.dp; val page = 20.dp
        /** Space left under the last list item so it scrolls clear of the tab bar. */
        val tabBarInset = 88.dp
        @get:JvmName("getSToken") val S get() = s
        @get:JvmName("getMToken") val M get() = m
        @get:JvmName("getLToken") val L get() = l
        @get:JvmName("getXLToken") val XL get() = xl
        @get:JvmName("getXlToken") val Xl get() = xl
        @get:JvmName("getPageToken") val Page get() = page
    }
    object Radius {
        val card = 16.dp; val tile = 12.dp; val chip = 18.dp
        /** Small rounded control (day pills, tags), as a shape. */
        val control2: Shape = RoundedCornerShape(10.dp)
        @get:JvmName("getCardToken") val Card get() = card
        @get:JvmName("getTileToken") val Tile get() = tile
    }
    object Type {
        val cardTitle = 16.sp; val price = 14.sp; val rating = 13.sp; val chip = 13.sp
        /** Body copy. */
        val body = TextStyle(color = BkColor.ink, fontSize = 15.sp, lineHeight = 21.sp)
    }
}
