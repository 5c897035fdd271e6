/*
 * Drives customer navigation from inside a coroutine scope. On the first run it applies the
 * router's tab and the launch options' initial routes. On later runs it reads the tab back from
 * the back stack instead. It then starts concurrent collectors for router, graph, navigation and
 * push events, and finally suspends, mirroring the back stack's tab into the router.
 */
package it.selvitro.customer.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.navigation.NavHostController
import it.selvitro.customer.features.messages.ChatSource
import it.selvitro.customer.push.CustomerPush
import it.selvitro.customer.push.PushTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Launched from [CustomerNavHost]'s [androidx.compose.runtime.LaunchedEffect]: applies the launch
 * options once, wires router and push events to [nav], and keeps the router's tab in sync.
 */
@Suppress("CyclomaticComplexMethod", "LongMethod", "LabeledExpression")
internal suspend fun CoroutineScope.customerNavHostEffect(
    graph: AppGraph,
    applied: MutableState<Boolean>,
    nav: NavHostController,
    options: LaunchOptions,
) {
    val router = graph.router
    // The flag is set before any navigation, so a rerun of the effect never replays the launch
    // routes and only refreshes the router from the current back stack.
    if (!applied.value) {
        applied.value = true
        if (router.tab != Tab.EXPLORE) navigateToTab(nav, router.tab)
        options.initialRoutes().forEach { nav.navigate(it) }
    } else {
        currentTab(nav.currentBackStack.value)?.let { router.tab = it }
    }
    // These collectors run concurrently as children of this scope, so they are cancelled together
    // when the scope is cancelled.
    launch { tabSyncEffect(router, nav) }
    launch { tripRefEffect(router, graph, nav) }
    launch { tenderOffersEffect(router, nav) }
    launch { tripDocumentsEffect(router, graph, nav) }
    launch {
        // Re-evaluates the pending target whenever it or the sign-in state changes, so a chat push
        // held back while signed out is handled once the user signs in.
        combine(CustomerPush.pending, snapshotFlow { graph.session.isSignedIn }) { t, s -> t to s }
            .collect { (target, signedIn) ->
                if (target == null) return@collect
                when (target) {
                    is PushTarget.Tender -> {
                        // Every target except a chat seen while signed out is consumed before
                        // navigating.
                        CustomerPush.consume()
                        nav.navigate(TenderOffersRoute(target.jobId))
                    }

                    is PushTarget.Trip -> {
                        CustomerPush.consume()
                        router.tripRef = target.ref
                    }

                    is PushTarget.Chat -> {
                        if (signedIn) {
                            CustomerPush.consume()
                            navigateToTab(nav, Tab.MESSAGES)
                            // Without a conversation id, the push only opens the Messages tab.
                            target.conversationId?.let {
                                nav.navigate(ChatRoute(ChatSource.CONVERSATION.wire, it, "ExampleCo"))
                            }
                        } else {
                            // Not signed in: only switch to the Messages tab, the push stays pending.
                            router.tab = Tab.MESSAGES
                        }
                    }

                    PushTarget.Privacy -> {
                        CustomerPush.consume()
                        navigateToTab(nav, Tab.PROFILE)
                        nav.navigate(PrivacyRoute)
                    }
                }
            }
    }
    // Keep AppRouter.tab in sync with the back stack; entries without a tab are skipped.
    nav.currentBackStack
        .map { currentTab(it) }
        .filterNotNull()
        .distinctUntilChanged()
        .collect { router.tab = it }
}
