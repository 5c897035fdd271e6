/*
 * Builds the customer app's root screen from one shared graph, publishing the graph and the
 * current locale to everything composed below it. Remote config is reloaded for each locale. Each
 * sign-in runs a fixed sequence: push registration, the permission ask, claiming guest items and
 * loading trips. Under the theme, the screen shows either the blocking update screen or a
 * full-size stack of the navigation host, debug presenters, welcome carousel, link flow and
 * session-expired host, where later children draw above earlier ones.
 */
package it.selvitro.customer.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import it.selvitro.customer.debug.DebugLookupPresenter
import it.selvitro.customer.debug.DebugSignInPresenter
import it.selvitro.customer.design.CustomerMaterialTheme
import it.selvitro.customer.design.LocalAppLanguage
import it.selvitro.customer.design.LocalIsOffline
import it.selvitro.customer.design.LocalIsSignedIn
import it.selvitro.customer.features.auth.SessionExpiredHost
import it.selvitro.customer.features.links.LinkFlowScreen
import it.selvitro.customer.features.system.UpdateRequiredScreen
import it.selvitro.customer.features.welcome.WelcomeCarousel
import it.selvitro.customer.push.CustomerPush
import it.selvitro.customer.push.PushAskMoment
import it.selvitro.customer.push.rememberPushPermissionAsk

/**
 * App shell: the graph and language providers, the theme, the update gate, the overlays and the
 * navigation graph. The hosts differ only in [options].
 *
 * When [LaunchOptions.contentFailure] is set, the remote config is not loaded.
 */
@Composable
fun CustomerRoot(
    graph: AppGraph,
    options: LaunchOptions,
) {
    val state = graph.appState

    CompositionLocalProvider(
        LocalAppGraph provides graph,
        LocalAppLanguage provides state.locale,
    ) {
        CustomerMaterialTheme {
            if (options.contentFailure == null) {
                // Keyed on the locale, so switching language cancels any running load and fetches
                // the config again.
                LaunchedEffect(state.locale) { state.loadRemoteConfig() }
            }

            val account = graph.account
            val userId = graph.session.account?.userId
            val context = LocalContext.current
            val askPush = rememberPushPermissionAsk(graph.prefs)
            // Restarts whenever the account object or user id changes; with no user id it does
            // nothing. Guest items are claimed before trips load, and if at least one was claimed
            // the cached trips are cleared before loadTripsAtLaunch runs.
            LaunchedEffect(account, userId) {
                if (userId == null) return@LaunchedEffect
                // Once signed in: register the device for push and ask for the permission.
                CustomerPush.register(context, graph.pushApi)
                askPush(PushAskMoment.SIGN_IN)
                val claimed = graph.guestTenders.claimAll(graph.accountApi)
                if (claimed > 0) account.trips = null
                account.loadTripsAtLaunch(graph.tripsLoader, userId, state.locale)
            }
            val guests = graph.guestTenders.open
            // Keyed on the job ids rather than the list object, so push registration reruns only
            // when the set of open jobs changes.
            LaunchedEffect(guests.map { it.jobId }) {
                CustomerPush.registerGuests(context, graph.pushApi, guests)
            }

            // rememberSaveable keeps the flag across recreation, and a non-null
            // options.showsWelcome overrides the stored gate.
            var showWelcome by rememberSaveable { mutableStateOf(options.showsWelcome ?: WelcomeGate.shouldShow(graph.prefs)) }

            val config = state.config
            val platform = config?.android

            CompositionLocalProvider(
                LocalIsOffline provides graph.reachability.isOffline,
                LocalIsSignedIn provides graph.session.isSignedIn,
            ) {
                when {
                    // The update screen needs the store URL and minimum version, so with no config
                    // or no android entry the normal content shows even when an update is flagged.
                    state.updateRequired && platform != null ->
                        UpdateRequiredScreen(platform.storeUrl, platform.minVersion, state.appVersion)
                    else ->
                        // The overlays are stacked over the navigation host on one full-size canvas.
                        Box(Modifier.fillMaxSize()) {
                            CustomerNavHost(options)
                            DebugSignInPresenter(options)
                            DebugLookupPresenter(options)
                            if (showWelcome) {
                                // When finished on a debug screen, the carousel is hidden without
                                // being recorded in prefs.
                                WelcomeCarousel(
                                    startPage = options.welcomePage,
                                    onFinish = {
                                        if (!options.isDebugScreen) WelcomeGate.markSeen(graph.prefs)
                                        showWelcome = false
                                    },
                                )
                            }
                            // Closing the flow clears router.link, which removes this screen on
                            // the next recomposition.
                            graph.router.link?.let { flow -> LinkFlowScreen(flow) { graph.router.link = null } }
                            SessionExpiredHost()
                        }
                }
            }
        }
    }
}
