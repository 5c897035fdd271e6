package it.selvitro.customer.discovery

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import it.selvitro.customer.screenText
import org.robolectric.Shadows.shadowOf

/** Whether a node matching [matcher] is composed now. */
private fun ComposeTestRule.shown(matcher: SemanticsMatcher) =
    onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/**
 * Waits until a node matching [matcher] is composed: backend answers arrive on other threads, and
 * a lazy list composes only what is in view, so each round also scrolls the screen's lists toward it.
 * On a timeout the failure carries what the screen showed.
 */
fun ComposeTestRule.reveal(matcher: SemanticsMatcher, timeoutMillis: Long = 20_000) {
    try {
        waitUntil(timeoutMillis) {
            shown(matcher) || run {
                val lists = onAllNodes(hasScrollToNodeAction())
                for (i in lists.fetchSemanticsNodes().indices) {
                    if (runCatching { lists[i].performScrollToNode(matcher) }.isSuccess) break
                }
                shown(matcher)
            }
        }
    } catch (e: Throwable) {
        throw AssertionError("${matcher.description} never shown; the screen shows:\n${screenText()}", e)
    }
}

/** Waits (scrolling lists to it) for [text] inside the part tagged [on] (a screen, a sheet, a dialog). */
fun ComposeTestRule.see(text: String, on: String) =
    reveal(hasText(text, substring = true) and hasAnyAncestor(hasTestTag(on)))

/**
 * Taps the node matched by [matcher] (first waiting and scrolling for it) through its click action,
 * as accessibility does: the tap does not depend on the node lying inside the small test window
 * (chips scroll sideways off it). A tagged part that is not clickable itself taps its clickable
 * ancestor.
 */
fun ComposeTestRule.tap(matcher: SemanticsMatcher) {
    reveal(matcher)
    fun clickable(node: SemanticsNode) = SemanticsActions.OnClick in node.config
    // Looked up again until found: the node may be recomposed between the wait and the tap.
    var target: SemanticsNode? = null
    try {
        waitUntil(10_000) {
            val node = onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().firstOrNull()
            target = node?.let { generateSequence(it) { n -> n.parent }.firstOrNull(::clickable) ?: it.children.firstOrNull(::clickable) }
            target != null
        }
    } catch (e: Throwable) {
        throw AssertionError("${matcher.description} is gone or not clickable; the screen shows:\n${screenText()}", e)
    }
    click(target!!)
}

fun ComposeTestRule.tap(tag: String) = tap(hasTestTag(tag))

/** Runs [node]'s click action on the UI thread. */
private fun ComposeTestRule.click(node: SemanticsNode) {
    runOnUiThread { node.config[SemanticsActions.OnClick].action!!.invoke() }
}

/** The device's part of "use my location": permission granted and a network fix at [lat],[lng]. */
fun deviceAt(lat: Double, lng: Double) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    val manager = app.getSystemService(LocationManager::class.java)
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis()
    })
}

/** Sorrento's centre, where the stand-in serves boats, tours and rentals. */
const val SORRENTO_LAT = 40.6263
const val SORRENTO_LNG = 14.3757
