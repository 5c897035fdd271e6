/*
 * The shared palette of the apps: one azure brand, ink text, muted greys, white cards, light lines
 * and the three status hues (ok green, amber, danger red), each with a pale background for chips
 * and banners. The upper-case names are the same colours under the spelling some screens use;
 * their JVM getters are renamed so they do not clash with the lower-case ones.
 */
package it.selvitro.core.design

import androidx.compose.ui.graphics.Color

/**
 * Design-system colour tokens. Text tokens (ink, muted, azure2, the *Ink ones) stay readable on
 * card, screen and their matching pale backgrounds.
 */
object BkColor {
    /** Brand azure: fills, icons and selected states. */
    val azure = Color(0xFF1E6FD9)
    /** Deeper azure for links and labels on white, and the end of the brand gradient. */
    val azure2 = Color(0xFF1557B0)
    /** Pale azure wash behind selected or highlighted content, and the brand shadow tint. */
    val glow = Color(0xFFDCEAFB)
    /** Main text and dark surfaces. */
    val ink = Color(0xFF0F1B2D)
    /** Body text of second rank. */
    val text = ink
    /** Ink at 60 %, for quiet copy. */
    val navy60 = ink.copy(alpha = 0.6f)
    /** Secondary text. */
    val muted = Color(0xFF5B6675)
    /** Tertiary text, placeholders and disabled content. */
    val faint = Color(0xFF8A94A3)
    /** Cards and sheets. */
    val card = Color(0xFFFFFFFF)
    /** Raised tiles and fields inside cards. */
    val card2 = Color(0xFFF2F4F7)
    /** Page background. */
    val screen = Color(0xFFF6F7F9)
    /** Form page background, one step darker than [screen]. */
    val screen2 = Color(0xFFEEF1F5)
    /** Skeleton and placeholder blocks. */
    val bg2 = Color(0xFFE7EBF0)
    /** Segmented-control track. */
    val segBg = Color(0xFFECEFF3)
    /** Hairlines and card borders. */
    val line = Color(0xFFE3E7ED)
    /** Stronger borders: fields, outlined buttons. */
    val line2 = Color(0xFFCBD3DD)
    /** Softest fill, for day separators and quiet chips. */
    val lineSoft = Color(0xFFEDF0F4)
    /** Success / confirmed. */
    val ok = Color(0xFF1E9E5A)
    /** Pale background of success chips. */
    val okBg = Color(0xFFE2F5EA)
    /** Errors and destructive actions. */
    val danger = Color(0xFFD93A3A)
    /** Pale background of error banners. */
    val dangerBg = Color(0xFFFCE9E9)
    /** Destructive action label (delete). */
    val deny = danger
    /** Warnings and "on request". */
    val amber = Color(0xFFF2A516)
    /** Pale background of warning chips. */
    val amberBg = Color(0xFFFDF3DC)
    /** Text drawn on a solid [amber] fill. */
    val amberInk = Color(0xFF5A3D00)
    /** Accent for the choose-an-option call to action. */
    val guarana = Color(0xFFE4572E)
    /** Darker [guarana], for text on light backgrounds. */
    val guaranaDark = Color(0xFFB23A17)
    /** Brand gradient, top to bottom, for primary buttons and highlighted bubbles. */
    val primaryGradient: List<Color> = listOf(azure, azure2)

    @get:JvmName("getInkToken") val Ink get() = ink
    @get:JvmName("getMutedToken") val Muted get() = muted
    @get:JvmName("getAzureToken") val Azure get() = azure
    @get:JvmName("getAzure2Token") val Azure2 get() = azure2
    @get:JvmName("getCardToken") val Card get() = card
    @get:JvmName("getCard2Token") val Card2 get() = card2
    @get:JvmName("getLineToken") val Line get() = line
    @get:JvmName("getLine2Token") val Line2 get() = line2
    @get:JvmName("getScreenToken") val Screen get() = screen
    @get:JvmName("getGlowToken") val Glow get() = glow
    @get:JvmName("getFaintToken") val Faint get() = faint
    @get:JvmName("getDangerToken") val Danger get() = danger
    @get:JvmName("getOkToken") val Ok get() = ok
    @get:JvmName("getAmberToken") val Amber get() = amber
    @get:JvmName("getAmberBgToken") val AmberBg get() = amberBg
    @get:JvmName("getOkBgToken") val OkBg get() = okBg
    @get:JvmName("getDangerBgToken") val DangerBg get() = dangerBg
}
