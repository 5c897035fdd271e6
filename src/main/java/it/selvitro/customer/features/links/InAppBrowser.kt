/*
 * Launches allowed site URLs in a Custom Tab, pinned to the device's default Custom Tabs provider
 * and styled with the app's screen colour, with sharing turned off. open reports failure as false
 * instead of throwing: when the URL is rejected, when no provider exists, or when the launch finds
 * no activity.
 */
package it.selvitro.customer.features.links

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.graphics.Color
import it.selvitro.core.design.BkColor
import it.selvitro.customer.app.DeepLinkRouter

/** Opens a site URL in a Chrome Custom Tab. The URL is checked against the site first, and
 * nothing is opened when no Custom Tabs provider is installed. */
internal object InAppBrowser {
    fun isAllowed(url: String): Boolean = DeepLinkRouter.isSiteUrl(url)

    /** Returns true if a tab was launched, false if not allowed or nothing can handle it. */
    fun open(context: Context, url: String): Boolean {
        if (!isAllowed(url)) return false
        // Passing null as the package list asks for the default provider. A null result means no
        // provider is available.
        val provider = CustomTabsClient.getPackageName(context, null) ?: return false
        val scheme = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(BkColor.screen.argb())
            .build()
        val intent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(scheme)
            .setShowTitle(true)
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setUrlBarHidingEnabled(true)
            .build()
        // Setting the package limits the intent to that provider, so no other app is used to
        // resolve it.
        intent.intent.setPackage(provider)
        return try {
            intent.launchUrl(context, Uri.parse(url))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /**
     * Each float channel in 0..1 is scaled to 0..255 by truncation. For example, alpha 0.5 gives
     * 127.
     */
    private fun Color.argb(): Int {
        val a = (alpha * 255).toInt()
        val r = (red * 255).toInt()
        val g = (green * 255).toInt()
        val b = (blue * 255).toInt()
        return android.graphics.Color.argb(a, r, g, b)
    }
}
