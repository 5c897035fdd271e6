/*
 * Hosts the Compose tree and sends every incoming intent down one path. CustomerPush.handleIntent
 * gets the intent first; only when it returns false is the intent's data parsed by DeepLinkRouter.
 * The parsed link is then applied to the shared router from CustomerAppGraph.current.
 */
package it.selvitro.customer.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import it.selvitro.customer.payments.StripePaymentSheetHost
import it.selvitro.customer.push.CustomerPush

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind transparent, light-styled status and navigation bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        val graph = CustomerAppGraph.current
        val options = LaunchOptions()
        // Apply the stored locale preference before the first frame is drawn.
        graph.appState.syncLocale(AppLanguage.resolve(graph.localeStore.get(), systemLanguageTags()))
        // A launch that carries a push should not walk the deep-link routes too.
        if (savedInstanceState == null && !CustomerPush.handleIntent(intent)) handleLink(intent)
        setContent {
            // The payment sheet is attached only when a Stripe presenter is configured.
            graph.stripe?.let { StripePaymentSheetHost(it) }
            CustomerRoot(graph, options)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents that reach the running activity keep the launch order: push handling first, then
        // deep links.
        if (CustomerPush.handleIntent(intent)) return
        handleLink(intent)
    }

    private fun handleLink(intent: Intent?) {
        // Intents without data, and URLs that DeepLinkRouter.incoming rejects, are ignored.
        val url = intent?.data?.toString() ?: return
        val incoming = DeepLinkRouter.incoming(url) ?: return
        val router = CustomerAppGraph.current.router
        when (val link = incoming.link) {
            // Trip documents open inside the trips tab rather than as a root route.
            is DeepLink.TripDocuments -> {
                router.tab = Tab.TRIPS
                router.tripDocuments = link.ref
            }
            else -> router.link = incoming
        }
    }
}
