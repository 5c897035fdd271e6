package it.selvitro.customer.discovery

import it.selvitro.customer.appComposeRule
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import it.selvitro.customer.AppTest
import it.selvitro.customer.app.CustomerAppGraph
import it.selvitro.customer.app.DeepLink
import it.selvitro.customer.app.IncomingLink
import it.selvitro.customer.app.MainActivity
import it.selvitro.customer.pastWelcome
import it.selvitro.customer.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 9, 17, 18, 19 and 22: the Explore home and what it (or a link) opens. */
@RunWith(RobolectricTestRunner::class)
class ExploreJobsTest : AppTest() {
    @get:Rule val compose = appComposeRule()

    /** Job 9: the home lists the server's popular tours; a card opens its product. */
    @Test fun exploreHome() {
        compose.pastWelcome()
        compose.see("Pompeii Guided Visit", on = "screen.explore")
        compose.tap("home.popular.capri-island-boat-tour")
        compose.see("Capri Island Boat Tour", on = "screen.product")
    }

    /** Job 17: a destination from the home shows its stays. */
    @Test fun destinationPage() {
        compose.pastWelcome()
        compose.tap("home.destination.sorrento")
        compose.see("Stays in Sorrento", on = "screen.destination")
        compose.see("Villa Limoni", on = "screen.destination")
    }

    /**
     * Job 18, signed in: a query (typed with stray spaces, sent with the keyboard's Search) finds
     * the tour it names; a query nothing matches ends in the empty state with its WhatsApp hand-off.
     */
    @Test fun search() {
        signIn("discovery.search@example.com")
        compose.pastWelcome()
        compose.tap("home.search")
        compose.reveal(hasTestTag("search.field"))
        compose.onNodeWithTag("search.field").performTextInput("  blue   grotto ")
        compose.onNodeWithTag("search.field").performImeAction()
        compose.see("Capri Island Boat Tour", on = "search.results")
        compose.onNodeWithTag("search.field").performTextReplacement("xyzzy")
        compose.onNodeWithTag("search.field").performImeAction()
        compose.see("No results for \"xyzzy\"", on = "screen.search")
        compose.reveal(hasTestTag("search.whatsapp"))
    }

    /** Job 19: Deals lists an expired deal (a tap asks on WhatsApp) and live ones (a tap opens the product). */
    @Test fun dealsLiveAndExpired() {
        compose.pastWelcome()
        compose.tap("home.deal.deal-capri")
        compose.see("Positano Cooking Class", on = "screen.deals")
        compose.tap(hasText("Ask for the next date") and hasAnyAncestor(hasTestTag("screen.deals")))
        val sent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent?.action)
        assertTrue(sent!!.dataString, sent.dataString!!.contains("Gozzo"))
        // Leaving Deals for the product page also ends its minute clock before the test ends.
        compose.tap(hasText("Capri Island Boat Tour") and hasAnyAncestor(hasTestTag("screen.deals")))
        compose.see("Capri Island Boat Tour", on = "screen.product")
    }

    /** Job 22: the operator-page link shows the operator's public profile with its fleet and reviews. */
    @Test fun operatorProfile() {
        compose.pastWelcome()
        compose.runOnUiThread {
            CustomerAppGraph.current.router.link =
                IncomingLink(DeepLink.OperatorPage("azzurra-boats"), "https://site.example/operators/azzurra-boats")
        }
        compose.see("Azzurra Boats", on = "screen.operatorProfile")
        compose.see("Apreamare 9", on = "screen.operatorProfile")
        compose.see("the skipper knew every cave", on = "screen.operatorProfile")
    }
}
