/*
 * Builds the customer app's navigation: a Scaffold whose bottom bar follows the current back-stack
 * destination, over a NavHost that maps each typed route to its screen. Screens never touch the
 * controller directly; they get callbacks that push a route or pop the stack. Switching tabs goes
 * through graph.router.tab, except that re-tapping the already selected tab calls navigateToTab
 * with the controller. Some flows share state across entries: the transfer drivers screen reads
 * its request from the view model of the quote entry beneath it. Once the host is built, a
 * one-shot effect applies the launch routes behind a saveable gate and runs the router and push
 * collectors.
 */
package it.selvitro.customer.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Luggage
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import kotlin.math.min

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.DesignGallery
import it.selvitro.customer.design.FitText
import it.selvitro.customer.features.boatroute.BoatRouteBoatScreen
import it.selvitro.customer.features.boatroute.BoatRouteScreen
import it.selvitro.customer.features.deals.DealsScreen
import it.selvitro.customer.features.explore.CategoryScreen
import it.selvitro.customer.features.explore.DestinationScreen
import it.selvitro.customer.features.explore.ExploreCategory
import it.selvitro.customer.features.explore.ExploreHomeScreen
import it.selvitro.customer.features.legal.LegalDocumentScreen
import it.selvitro.customer.features.messages.ChatScreen
import it.selvitro.customer.features.messages.ChatSource
import it.selvitro.customer.features.messages.MessagesInboxScreen
import it.selvitro.customer.features.messages.MessagesSignedOutScreen
import it.selvitro.customer.features.product.ProductScreen
import it.selvitro.customer.features.profile.HelpSupportScreen
import it.selvitro.customer.features.profile.LanguageScreen
import it.selvitro.customer.features.profile.PrivacyLegalScreen
import it.selvitro.customer.features.profile.ProfileHomeScreen
import it.selvitro.customer.features.profile.ProfileSignedOutScreen
import it.selvitro.customer.features.search.SearchScreen
import it.selvitro.customer.features.tours.TourMetaScreen
import it.selvitro.customer.features.tours.ToursScreen
import it.selvitro.customer.features.transfer.OperatorProfileScreen
import it.selvitro.customer.features.transfer.OperatorProfileViewModel
import it.selvitro.customer.features.transfer.TenderKind
import it.selvitro.customer.features.transfer.TenderOffersScreen
import it.selvitro.customer.features.transfer.TenderOffersViewModel
import it.selvitro.customer.features.transfer.TransferDriversScreen
import it.selvitro.customer.features.transfer.TransferDriversViewModel
import it.selvitro.customer.features.transfer.TransferQuoteScreen
import it.selvitro.customer.features.transfer.TransferQuoteViewModel
import it.selvitro.customer.features.tripdetail.RentalContractScreen
import it.selvitro.customer.features.tripdetail.TripDetailNavigation
import it.selvitro.customer.features.tripdetail.TripDetailScreen
import it.selvitro.customer.features.tripdetail.VoucherScreen
import it.selvitro.customer.features.trips.TripsScreen
import it.selvitro.customer.features.trips.TripsSignedOutScreen
import it.selvitro.customer.push.rememberPushPermissionAsk

/**
 * The app's whole navigation surface: the bottom tab bar over a [NavHost] holding every
 * route. The bar is drawn at the tab roots (and on chats while the keyboard is down) and
 * hidden inside any other pushed screen.
 *
 * Re-tapping the selected tab calls [navigateToTab]; any other tab is switched through
 * the router.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CustomerNavHost(options: LaunchOptions) {
    // Remembered across recompositions; every route callback below closes over this one
    // controller, so all pushes and pops act on a single back stack.
    val navController = rememberNavController()
    // The app graph supplies the router, account state, preferences and app state that the routes
    // and view-model factories below read.
    val graph = LocalAppGraph.current

    // Collected as state, so each navigation recomposes this function and the bar's visibility and
    // selected item are recomputed.
    val backStack by navController.currentBackStackEntryAsState()
    // Null on the first composition, before the NavHost has placed its start destination on the
    // stack.
    val destination = backStack?.destination
    // On a chat the bar stays, but gives way to the keyboard.
    val onChat = destination != null && destination.hasRoute(ChatRoute::class)
    // Shown at the tab roots (and before any destination exists); hidden in other
    // pushed screens.
    val showBottomBar = when {
        // Showing the bar before any destination exists means it is already present when the start
        // route, ExploreRoute, lands.
        destination == null -> true
        // Matched by route class only, so a tab root counts as a root whatever arguments it
        // carries.
        Tab.entries.any { destination.hasRoute(it.route::class) } -> true
        // isImeVisible is read during composition, so opening or closing the keyboard recomposes
        // the scaffold. On a ChatRoute with the keyboard up this gives false and the bar is
        // removed.
        onChat -> !WindowInsets.isImeVisible
        else -> false
    }
    // With contentWindowInsets set to zero, the Scaffold adds no system insets to the padding it
    // hands the NavHost, so that padding only makes room for the bottom bar.
    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                // The check uses router.tab, not the highlighted item. A tab that is not the
                // router's current tab is switched only by assigning router.tab; no navigation
                // happens here.
                CustomerBottomBar(
                    current = destination,
                    onSelect = { tab ->
                        if (graph.router.tab == tab) navigateToTab(navController, tab)
                        else graph.router.tab = tab
                    },
                )
            }
        },
        containerColor = BkColor.screen,
        contentWindowInsets = WindowInsets(0.dp),
    ) { padding ->
        NavHost(navController, startDestination = ExploreRoute, Modifier.padding(padding)) {
            // One route serves both account states, so the Trips tab root keeps the same route
            // class whether or not the user is signed in.
            composable<TripsRoute> {
                // showsAccount is read each time this entry composes, so the choice of variant
                // follows the account state while the entry stays on screen.
                if (graph.account.showsAccount) {
                    TripsScreen(
                        initialSegment = options.tripsSegment,
                        onOpenTrip = { navController.navigate(it) },
                        onRoute = { navController.navigate(it) },
                    )
                } else {
                    // The signed-out variant gets its offers from appState.offersGoogle, and a tap
                    // opens the same TenderOffersRoute the signed-in flows use.
                    TripsSignedOutScreen(
                        onOpenLegal = { navController.navigate(LegalRoute(it)) },
                        signedOutOffers = graph.appState.offersGoogle,
                        onOpenOffers = { navController.navigate(TenderOffersRoute(it)) },
                    )
                }
            }
            // The start destination; onNavigate accepts any route object, so Explore can push any
            // route in this graph.
            composable<ExploreRoute> {
                ExploreHomeScreen(onNavigate = { navController.navigate(it) })
            }
            composable<MessagesRoute> {
                // Signed out → the explanatory surface; every chat behind it requires an
                // account.
                if (graph.account.showsAccount) {
                    // ChatRoute carries the source's wire string rather than the enum; the
                    // ChatRoute destination turns it back into a ChatSource with ChatSource.from.
                    MessagesInboxScreen(
                        onOpen = { source, id, title ->
                            navController.navigate(ChatRoute(source.wire, id, title))
                        },
                    )
                } else {
                    MessagesSignedOutScreen()
                }
            }

            composable<ProfileRoute> {
                // Both profile variants get the same three callbacks, so Language, Help and
                // Privacy can be reached signed in or signed out.
                if (graph.account.showsAccount) {
                    ProfileHomeScreen(
                        onLanguage = { navController.navigate(LanguageRoute) },
                        onHelp = { navController.navigate(HelpRoute) },
                        onPrivacy = { navController.navigate(PrivacyRoute) },
                    )
                } else {
                    ProfileSignedOutScreen(
                        onLanguage = { navController.navigate(LanguageRoute) },
                        onHelp = { navController.navigate(HelpRoute) },
                        onPrivacy = { navController.navigate(PrivacyRoute) },
                    )
                }
            }

            // toRoute decodes the entry's arguments into a ProductRoute, which is passed to the
            // screen whole.
            composable<ProductRoute> { entry ->
                val route = entry.toRoute<ProductRoute>()
                ProductScreen(route = route, onBack = { navController.popBackStack() })
            }
            // Only the slug is read from the decoded route.
            composable<DestinationRoute> {
                DestinationScreen(
                    slug = it.toRoute<DestinationRoute>().slug,
                    onRoute = { p -> navController.navigate(p) },
                    onBack = { navController.popBackStack() },
                )
            }
            // Inline search; `query`/`focus` pre-seed it.
            composable<SearchRoute> {
                // The route is decoded on every recomposition, but its values come from the
                // entry's fixed arguments, so the seeded query and focus stay the same.
                val route = it.toRoute<SearchRoute>()
                SearchScreen(
                    initialQuery = route.query,
                    focus = route.focus,
                    onRoute = { p -> navController.navigate(p) },
                    onBack = { navController.popBackStack() },
                )
            }
            // The Explore category sections, looked up by the category's enum name.
            composable<CategoryRoute> {
                val route = it.toRoute<CategoryRoute>()
                // Matches the stored string exactly against enum names. For example "EXPERIENCES"
                // gives EXPERIENCES, while any name with no matching entry gives null and reaches
                // the pop branch below.
                val category = ExploreCategory.entries.find { c -> c.name == route.category }
                // Only Experiences is wrapped in ToursScreen; every other known category renders
                // CategoryScreen directly with the same callbacks and port.
                if (category == ExploreCategory.EXPERIENCES) {
                    // Experiences: the tours screen, with the category grid as its body.
                    ToursScreen(
                        onRoute = { navController.navigate(it) },
                        onBack = { navController.popBackStack() },
                        legacy = @Composable {
                            // The same CategoryScreen call as the plain branch, placed inside the
                            // tours screen, so product taps and back behave the same in both.
                            CategoryScreen(
                                category = category,
                                onRoute = { p -> navController.navigate(p) },
                                onBack = { navController.popBackStack() },
                                initialPort = route.port,
                            )
                        },
                    )
                } else if (category != null) {
                    CategoryScreen(
                        category = category,
                        onRoute = { p -> navController.navigate(p) },
                        onBack = { navController.popBackStack() },
                        initialPort = route.port,
                    )
                } else {
                    // Keyed on Unit, so the pop runs once while this entry is composed and is not
                    // repeated on recomposition. The entry is removed instead of staying as an
                    // empty screen.
                    LaunchedEffect(Unit) {
                        navController.popBackStack()
                    }
                }
            }
            // A tour's meta/item screen, opened from the Experiences grid.
            composable<TourMetaRoute> {
                // Both the item key and the optional theme come from the route's arguments.
                val route = it.toRoute<TourMetaRoute>()
                TourMetaScreen(
                    key = route.key,
                    onRoute = { p -> navController.navigate(p) },
                    onBack = { navController.popBackStack() },
                    theme = route.theme,
                )
            }
            // The route type for toRoute is inferred from BoatRouteScreen's parameter, so the
            // whole decoded route is passed on.
            composable<BoatRouteRoute> {
                BoatRouteScreen(
                    route = it.toRoute(),
                    onRoute = { p -> navController.navigate(p) },
                    onBack = { navController.popBackStack() },
                )
            }
            // Decoded whole, like the boat route above.
            composable<BoatRouteBoatRoute> {
                BoatRouteBoatScreen(
                    route = it.toRoute(),
                    onRoute = { p -> navController.navigate(p) },
                    onBack = { navController.popBackStack() },
                )
            }
            // The transfer quote form.
            composable<TransferQuoteRoute> { entry ->
                val route = entry.toRoute<TransferQuoteRoute>()
                // Scoped to this composable's nav entry, so it outlives the drivers screen
                // pushed above it, which reads the request from the same store.
                val model = viewModel<TransferQuoteViewModel>(viewModelStoreOwner = entry) {
                    // The factory runs only when this entry's store holds no model yet. Later
                    // recompositions get the same instance, so route.from and route.to are read
                    // only at creation.
                    TransferQuoteViewModel(graph, route.from, route.to)
                }
                TransferQuoteScreen(
                    model = model,
                    onBack = { navController.popBackStack() },
                    onOpenDrivers = { navController.navigate(TransferDriversRoute) },
                    onOpenProduct = { slug -> navController.navigate(ProductRoute("tour", slug)) },
                )
            }
            // Book-a-driver, opened from the quote screen; it reads the quote's request
            // from the quote entry's view model.
            composable<TransferDriversRoute> { entry ->
                // Resolved by route, not by back-stack position; a missing quote entry
                // yields a plain null instead of an exception.
                val from = remember(entry) {
                    // remember(entry) does the lookup once per drivers entry instead of on every
                    // recomposition. getBackStackEntry throws when no quote entry is on the stack,
                    // and runCatching turns that into null.
                    runCatching { navController.getBackStackEntry<TransferQuoteRoute>() }.getOrNull()
                }?.let { quoteEntry ->
                    val quoteRoute = quoteEntry.toRoute<TransferQuoteRoute>()
                    // Same model class and the same owner as the quote destination, so this
                    // returns the quote screen's existing instance. The factory here runs only if
                    // that entry never created one.
                    viewModel<TransferQuoteViewModel>(viewModelStoreOwner = quoteEntry) {
                        TransferQuoteViewModel(graph, quoteRoute.from, quoteRoute.to)
                    }.model.request
                }
                // A null here means no quote entry was found, so the drivers screen never composes
                // without a request.
                if (from == null) {
                    // Arrived outside the quote flow.
                    LaunchedEffect(Unit) { navController.popBackStack() }
                } else {
                    // from is read only when this model is first created in the drivers entry's
                    // store. A model that already exists keeps the request it was given then.
                    val model = viewModel<TransferDriversViewModel>(viewModelStoreOwner = entry) {
                        TransferDriversViewModel(graph, from)
                    }
                    // Both this screen and the offers screen use openTrips, which unwinds to a tab
                    // root before switching to Trips.
                    TransferDriversScreen(
                        model = model,
                        onBack = { navController.popBackStack() },
                        onOpenOffers = { navController.navigate(TenderOffersRoute(it)) },
                        onOpenTrips = { openTrips(navController, graph) },
                    )
                }
            }
            composable<TripDetailRoute> {
                // ref and leg are decoded once here and reused for the voucher route pushed from
                // this screen.
                val r = it.toRoute<TripDetailRoute>()
                // When TripDetailNavigation.routeFor returns null for a suggestion, tapping it
                // does nothing.
                TripDetailScreen(
                    ref = r.ref,
                    leg = r.leg,
                    onBack = { navController.popBackStack() },
                    onOpenOperator = { threadId, title ->
                        navController.navigate(OperatorChatRoute(threadId = threadId, title = title))
                    },
                    onOpenVoucher = { navController.navigate(VoucherRoute(ref = r.ref, leg = r.leg)) },
                    onOpenSuggestion = { item ->
                        TripDetailNavigation.routeFor(item)?.let { navController.navigate(it) }
                    },
                    onOpenDestination = { navController.navigate(DestinationRoute(it)) },
                    // A trip-detail tender opens the offers screen.
                    onOpenTender = { navController.navigate(TenderOffersRoute(it)) },
                    onOpenOperatorProfile = { navController.navigate(OperatorProfileRoute(it)) },
                    onOpenContract = { navController.navigate(RentalContractRoute(r.ref)) },
                )
            }
            // The rental contract, reached from TripDetail.
            composable<RentalContractRoute> {
                // Only the booking ref is passed on; the contract route carries no leg.
                RentalContractScreen(
                    ref = it.toRoute<RentalContractRoute>().ref,
                    onBack = { navController.popBackStack() },
                )
            }
            // Uses the same ref and leg that TripDetail put into the route.
            composable<VoucherRoute> { entry ->
                val route = entry.toRoute<VoucherRoute>()
                VoucherScreen(
                    ref = route.ref,
                    leg = route.leg,
                    onBack = { navController.popBackStack() },
                )
            }
            // An operator chat opened from a trip; reuses the shared ChatScreen.
            composable<OperatorChatRoute> {
                // The source is fixed to OPERATOR, and the route's threadId becomes the
                // conversation id.
                val chat = it.toRoute<OperatorChatRoute>()
                ChatScreen(
                    source = ChatSource.OPERATOR,
                    id = chat.threadId,
                    fallbackTitle = chat.title,
                    onBack = { navController.popBackStack() },
                )
            }
            // `source` rides as the chat source's wire value.
            composable<ChatRoute> {
                val chat = it.toRoute<ChatRoute>()
                // The wire value written by the callers above is decoded back to a ChatSource
                // here.
                val source = ChatSource.from(chat.source)
                ChatScreen(
                    source = source,
                    id = chat.id,
                    fallbackTitle = chat.title,
                    onBack = { navController.popBackStack() },
                )
            }
            composable<TenderOffersRoute> { entry ->
                val route = entry.toRoute<TenderOffersRoute>()
                // The push permission is asked when the offers screen opens.
                val askPermission = rememberPushPermissionAsk(graph.prefs)
                // The effect runs when this entry enters composition. That happens again when the
                // user comes back to the offers screen after popping a screen pushed above it.
                LaunchedEffect(Unit) { askPushTenderEffect(askPermission) }
                // On the destination's own back-stack entry, like the drivers route.
                val model = viewModel<TenderOffersViewModel>(viewModelStoreOwner = entry) {
                    // An unknown or missing kind falls back to TRANSFER. For example, a kind
                    // string that TenderKind.fromWire does not recognise gives null, and the model
                    // is built as a transfer tender.
                    TenderOffersViewModel(
                        graph, route.jobId, TenderKind.fromWire(route.kind) ?: TenderKind.TRANSFER,
                    )
                }
                // Opening a thread pushes a ChatRoute with the GUEST_TENDER wire value and the
                // given id; no title is passed.
                TenderOffersScreen(
                    model = model,
                    onBack = { navController.popBackStack() },
                    onOpenTrips = { openTrips(navController, graph) },
                    onOpenOperatorProfile = { navController.navigate(OperatorProfileRoute(it)) },
                    onOpenThread = {
                        navController.navigate(ChatRoute(ChatSource.GUEST_TENDER.wire, it))
                    },
                )
            }
            // The operator's public profile, pushed from offers and trip detail.
            composable<OperatorProfileRoute> { entry ->
                val slug = entry.toRoute<OperatorProfileRoute>().slug
                // Scoped to this entry, so each pushed profile has its own model, and it is
                // cleared when the entry is popped.
                val model = viewModel<OperatorProfileViewModel>(viewModelStoreOwner = entry) {
                    OperatorProfileViewModel(graph, slug)
                }
                OperatorProfileScreen(
                    vm = model,
                    onBack = { navController.popBackStack() },
                )
            }
            composable<DealsRoute> {
                // Product taps push whatever route DealsScreen hands back, unchanged.
                DealsScreen(
                    onBack = { navController.popBackStack() },
                    onProduct = { navController.navigate(it) },
                )
            }
            composable<HelpRoute> {
                // Legal links from Help reuse the LegalRoute destination below.
                HelpSupportScreen(
                    onBack = { navController.popBackStack() },
                    onLegal = { navController.navigate(LegalRoute(it)) },
                )
            }
            composable<LanguageRoute> {
                // The language screen takes only a back callback.
                LanguageScreen(onBack = { navController.popBackStack() })
            }
            composable<PrivacyRoute> {
                // Documents open at an optional section through the same LegalRoute used
                // elsewhere.
                PrivacyLegalScreen(
                    onBack = { navController.popBackStack() },
                    onLegal = { doc, section -> navController.navigate(LegalRoute(doc, section)) },
                )
            }
            // A legal document rendered by [LegalDocumentScreen], optionally opened at a
            // section.
            composable<LegalRoute> {
                val route = it.toRoute<LegalRoute>()
                // A link inside a document pushes another LegalRoute on top, so back returns to
                // the previous document.
                LegalDocumentScreen(
                    doc = route.doc,
                    section = route.section,
                    onBack = { navController.popBackStack() },
                    onOpenDoc = { doc, section -> navController.navigate(LegalRoute(doc, section)) },
                )
            }
            // Shown only when something navigates to GalleryRoute; no tab or callback in this host
            // pushes it.
            composable<GalleryRoute> {
                DesignGallery()
            }
        }
        // rememberSaveable keeps the gate across configuration changes and saved-state restore, so
        // the effect sees whether the launch routes were already applied.
        val launchApplied = rememberSaveable { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            // Launched once per composition of the scaffold content, with the controller and
            // launch options, after the NavHost above has been set up: it applies the launch
            // routes and runs the router and push collectors.
            customerNavHostEffect(
                graph = graph,
                applied = launchApplied,
                nav = navController,
                options = options,
            )
        }
        // The account screen last shown, for the router to reopen after a new sign-in.
        LaunchedEffect(backStack) {
            backStack?.let(::accountRouteOf)?.let { graph.router.lastRoute = it }
        }
    }
}

/**
 * Pops back to the nearest tab root (or as far as the stack allows), then switches to
 * the Trips tab.
 */
private fun openTrips(navController: NavHostController, graph: AppGraph) {
    // Unwinds the stack. For example, Explore → Product → TransferQuote → TransferDrivers pops
    // Drivers, Quote and Product, then stops at the Explore root.
    while (true) {
        // An empty back stack ends the loop with nothing popped.
        val destination = navController.currentBackStackEntry?.destination ?: break
        if (Tab.entries.any { destination.hasRoute(it.route::class) }) break
        // popBackStack returns false when nothing more can be popped, which keeps the loop from
        // spinning when no tab root is reachable.
        if (!navController.popBackStack()) break
    }
    // Assigned only after the pops, so the tab switch starts from a tab root or from whatever the
    // stack could unwind to.
    graph.router.tab = Tab.TRIPS
}

/**
 * The tab whose root is nearest the top of [backStack], or `null` when no tab root is on
 * it.
 */
internal fun currentTab(backStack: List<NavBackStackEntry>): Tab? =
    backStack
        .asReversed()
        .firstNotNullOfOrNull { entry -> Tab.entries.find { entry.destination.hasRoute(it.route::class) } }

/** The bottom tab bar, one item per [Tab]. */
@Composable
private fun CustomerBottomBar(
    current: NavDestination?,
    onSelect: (Tab) -> Unit,
) {
    // The Column stacks the divider directly above the bar.
    Column {
        // A hairline above the bar instead of elevation.
        HorizontalDivider(thickness = 0.5.dp, color = BkColor.line)
        // A tonal elevation of zero keeps the container exactly BkColor.card, with no elevation
        // tint mixed in.
        NavigationBar(containerColor = BkColor.card, tonalElevation = 0.dp) {
            // Items appear in Tab.entries order, and each one's selection is worked out from the
            // current destination.
            Tab.entries.forEach { tab ->
                val selected = current?.hasRoute(tab.route::class) == true ||
                    // Chats keep the Messages tab selected.
                    tab == Tab.MESSAGES && current?.hasRoute(ChatRoute::class) == true
                // The icon has no content description because the label next to it already
                // supplies the text; tab.tag gives tests a stable handle on each item.
                NavigationBarItem(
                    modifier = Modifier.testTag(tab.tag),
                    selected = selected,
                    // Re-taps are forwarded too; the caller decides what they do.
                    onClick = { onSelect(tab) },
                    icon = { Icon(icon(tab), contentDescription = null) },
                    label = { TabLabel(stringResource(label(tab))) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = BkColor.azure,
                        selectedTextColor = BkColor.azure,
                        indicatorColor = Color.Transparent,
                        unselectedIconColor = BkColor.muted,
                        unselectedTextColor = BkColor.muted,
                    ),
                )
            }
        }
    }
}

/**
 * A tab label sized at 11dp, growing with the user's font scale only up to 1.3×, and
 * shrunk to fit one line down to 70%.
 */
@Composable
private fun TabLabel(text: String) {
    val density = LocalDensity.current
    // Converting dp to sp divides by fontScale, so the product caps the rendered size. At
    // fontScale 0.85 it renders at 9.35dp, at 1.0 at 11dp, and at 2.0 at 11 × 1.3 = 14.3dp.
    val fontSize = with(density) { (11.dp * min(density.fontScale, 1.3f)).toSp() }
    FitText(
        text = AnnotatedString(text),
        style = TextStyle(fontSize = fontSize),
        maxLines = 1,
        minScale = 0.7f,
    )
}

/**
 * An exhaustive when, so adding a Tab entry does not compile until it has an icon here.
 */
private fun icon(tab: Tab): ImageVector = when (tab) {
    Tab.TRIPS -> Icons.Outlined.Luggage
    Tab.EXPLORE -> Icons.Outlined.Explore
    Tab.MESSAGES -> Icons.Outlined.ChatBubbleOutline
    Tab.PROFILE -> Icons.Outlined.PersonOutline
}

/**
 * Returns a string resource id, which the bar resolves with stringResource. It is exhaustive like
 * icon.
 */
private fun label(tab: Tab): Int =
    when (tab) {
        Tab.TRIPS -> R.string.tab_trips
        Tab.EXPLORE -> R.string.tab_explore
        Tab.MESSAGES -> R.string.tab_messages
        Tab.PROFILE -> R.string.tab_profile
    }
