package it.selvitro.customer.links

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import androidx.browser.customtabs.CustomTabsService
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import it.selvitro.customer.app.CustomerAppGraph
import it.selvitro.customer.app.DeepLink
import it.selvitro.customer.app.IncomingLink
import org.robolectric.Shadows.shadowOf

/** Starts a link flow as MainActivity does after parsing: an IncomingLink set on the router. */
fun ComposeTestRule.openLink(link: DeepLink, url: String) {
    runOnUiThread { CustomerAppGraph.current.router.link = IncomingLink(link, url) }
    waitForIdle()
}

/** A browser with a Custom Tabs service, as a phone has (Robolectric installs none). */
const val BROWSER = "com.example.browser"

fun installCustomTabsBrowser() {
    val pm = shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager)
    pm.addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse("http://")),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = BROWSER; name = "$BROWSER.Main" } },
    )
    pm.addResolveInfoForIntent(
        Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(BROWSER),
        ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = BROWSER; name = "$BROWSER.Tabs" } },
    )
}
