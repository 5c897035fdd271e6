/*
 * Holds fixed flag and brand colours in an internal object, read by the glyphs of
 * CustomerArtwork.kt. Each value is built from a 32-bit ARGB literal whose top byte is FF, so every
 * colour is fully opaque.
 */
package it.selvitro.customer.design

import androidx.compose.ui.graphics.Color

/**
 * Fixed colours of the cover thumbnails: country flags (IT/GB/DE/FR) and the Google brand colours.
 */
internal object ArtColors {
    /**
     * These are plain constants that do not depend on theme, density or layout direction, so they
     * look the same everywhere.
     */
    val ukBlue = Color(0xFF012169);                      // Union Jack blue field
    val ukRed = Color(0xFFC8102E);                       // Union Jack red bars
    val itGreen = Color(0xFF009246);                     // Italian flag green
    val itRed = Color(0xFFCE2B37);                       // Italian flag red
    val deBlack = Color(0xFF000000);                     // German flag black band
    val deRed = Color(0xFFDD0000);                       // German flag red
    val deGold = Color(0xFFFFCE00);                      // German flag gold
    val frBlue = Color(0xFF002395);                      // French flag blue
    val frRed = Color(0xFFED2939);                       // French flag red
    val googleBlue = Color(0xFF4285F4);                  // Google brand blue
    val googleRed = Color(0xFFEA4335);                   // Google brand red
    val googleYellow = Color(0xFFFBBC05);                // Google brand yellow
    val googleGreen = Color(0xFF34A853);                 // Google brand green
}
