/*
 * Turns the URIs built by ExternalLinks into Android intents and passes each one to
 * ExternalLinks.open, whose Boolean result goes to report. Every public method follows that path,
 * and report shows the noApp text as a short toast whenever the result is false.
 */
package it.selvitro.customer.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast

/**
 * Hands an [ExternalLinks] URI to an on-device app. [ExternalLinks] decides what to open; this
 * decides how, and shows an unavailability message instead of crashing when nothing can handle
 * the intent.
 */
class LinkOpener(private val context: Context, private val noApp: String) {

    /**
     * WhatsApp is reached through its web URL; on Android 11+ the intent may only be handled by a
     * non-browser app.
     */
    fun whatsapp(base: String?, text: String) {
        val url = ExternalLinks.whatsappUrl(ExternalLinks.whatsappBase(base), text)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // FLAG_ACTIVITY_REQUIRE_NON_BROWSER exists only from API 30 (R). On older devices the
            // flag is left off, so the web URL may resolve to a browser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER)
            }
        }
        report(ExternalLinks.open(context, intent))
    }

    /** `ACTION_DIAL`, not `CALL_PHONE`: the system opens pre-filled and the customer taps call. */
    fun dial(phone: String) {
        // A null from phoneUri ends the call silently, with no toast. Only an intent that was
        // built and then fails to open reports noApp. map and mail behave the same way.
        val uri = ExternalLinks.phoneUri(phone) ?: return
        report(ExternalLinks.open(context, Intent(Intent.ACTION_DIAL, Uri.parse(uri))))
    }

    fun map(lat: Double?, lng: Double?, label: String?) {
        val uri = ExternalLinks.geoUri(lat, lng, label) ?: return
        report(ExternalLinks.open(context, Intent(Intent.ACTION_VIEW, Uri.parse(uri))))
    }

    fun mail(address: String) {
        val uri = ExternalLinks.mailUri(address) ?: return
        report(ExternalLinks.open(context, Intent(Intent.ACTION_SENDTO, Uri.parse(uri))))
    }

    /**
     * The Play listing. Tries the native `market://` scheme in the Play Store app first, falling
     * back to the https listing when that cannot be opened.
     */
    fun playStore(storeUrl: String = "https://play.google.com/store/apps/details?id=it.selvitro.app") {
        val native = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.selvitro.app"))
            .setPackage("com.android.vending")
        // A failed native attempt is not reported. Only the https fallback's result reaches
        // report, so at most one toast appears.
        if (!ExternalLinks.open(context, native)) {
            report(
                ExternalLinks.open(
                    context,
                    Intent(Intent.ACTION_VIEW, Uri.parse(ExternalLinks.storeUrl(storeUrl))),
                ),
            )
        }
    }

    /**
     * Opens the platform share sheet with [chooserTitle] as its title.
     */
    fun share(text: String, chooserTitle: String) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        // createChooser always shows the share sheet, even when only one app could handle the
        // send.
        report(ExternalLinks.open(context, Intent.createChooser(intent, chooserTitle)))
    }

    private fun report(opened: Boolean) {
        if (!opened) Toast.makeText(context, noApp, Toast.LENGTH_SHORT).show()
    }
}
