/*
 * Groups customer-app design tokens into nested objects for colours, sizes, spacing, radii and
 * type sizes. The colours are computed once, on first access to Colors, by blending core palette
 * colours toward black, white or another palette colour. All other tokens are fixed dp and sp
 * constants.
 */
package it.selvitro.customer.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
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
    }
    object Size {
        val chipHeight = 36.dp
        val signInPillHeight = 32.dp
        val minTouch = 48.dp          // minimum touch target
    }
    object Spacing { val xs = 4.dp; val s = 8.dp; val m = 12.dp; val l = 16.dp; val xl = 24.dp; val page = 20.dp }
    object Radius { val card = 16.dp; val tile = 12.dp; val chip = 18.dp }
    object Type { val cardTitle = 16.sp; val price = 14.sp; val rating = 13.sp; val chip = 13.sp }
}
