/*
 * The Explore tab's home: a pull-to-refresh list built from the home payload that
 * ExploreHomeViewModel loads for the app locale. From the top it shows the header with the sign-in
 * pill, the greeting, the search bar, the category chips, the "Your trip" card, the transfer
 * banner, the Popular row, deals, destinations and one gallery per vertical, then the browse
 * footer. Every tap goes out through onNavigate as a typed route. Connectivity picks the look:
 * online as is, offline with a banner over fresh content, or the saved-content dim (taps
 * swallowed, a retry card on top) over cached content. A failed load with nothing on screen shows
 * the error screen; a failed refresh shows its notice as a toast.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.customer.R
import it.selvitro.customer.api.ApiError
import it.selvitro.customer.api.HomePayload
import it.selvitro.customer.app.DealsRoute
import it.selvitro.customer.app.DestinationRoute
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.ProductRoute
import it.selvitro.customer.app.SearchRoute
import it.selvitro.customer.app.Tab
import it.selvitro.customer.app.TransferQuoteRoute
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkHeader
import it.selvitro.customer.design.BkSectionTitle
import it.selvitro.customer.design.BkSignInPill
import it.selvitro.customer.design.RemoteImage
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.system.OfflineCard
import it.selvitro.customer.features.tripdetail.TripDetailNavigation

/** Width of one card in the Popular row and the galleries. */
private val HomeCardWidth = 170.dp

/**
 * The Explore home. [onNavigate] receives every route the home opens: search, a category,
 * deals, a destination, a product, a transfer quote or a trip.
 */
@Composable
fun ExploreHomeScreen(onNavigate: RouteHandler) {
    val graph = LocalAppGraph.current
    val locale = graph.appState.locale
    val vm: ExploreHomeViewModel = viewModel { ExploreHomeViewModel(graph) }
    val model = vm.model
    // start reloads only for a new locale or from Idle, so re-entering the tab keeps the home.
    LaunchedEffect(locale) { vm.start(locale) }
    val isOffline = graph.reachability.isOffline
    // Back online: cached content or an offline failure is replaced by a fresh load.
    LaunchedEffect(isOffline) {
        if (!isOffline && model.needsReloadWhenBackOnline) vm.retry(locale)
    }
    // Saveable, so an open sign-in sheet survives rotation.
    var showSignIn by rememberSaveable { mutableStateOf(false) }

    StatusBarIcons(dark = false)
    Box(
        Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .testTag("screen.explore"),
    ) {
        when (val state = model.state) {
            is LoadState.Loaded -> {
                val look = model.offlineLook(isOffline)
                // The banner is inserted above the first item; bring it into view at the top.
                val listState = rememberLazyListState()
                LaunchedEffect(look) { if (look == OfflineLook.BANNER && listState.firstVisibleItemIndex <= 1) listState.scrollToItem(0) }
                PullToRefreshBox(
                    isRefreshing = vm.isRefreshing,
                    onRefresh = { vm.refresh(locale) },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize().testTag("explore.list"),
                        // The nav host already keeps the list above the tab bar.
                        contentPadding = PaddingValues(bottom = BkCustomer.Spacing.xl),
                        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
                    ) {
                        if (look == OfflineLook.BANNER) {
                            item(key = "offline", content = ComposableSingletonsExploreHomeScreenKt.lambda1358044296)
                        }
                        homeContent(
                            home = state.value,
                            onNavigate = onNavigate,
                            onSignIn = { showSignIn = true },
                            onSeeTrips = { graph.router.tab = Tab.TRIPS },
                        )
                    }
                }
                if (look == OfflineLook.SAVED_CONTENT) {
                    // The dim swallows every press and release before the list sees it, so the
                    // saved content can be read but not tapped; the card offers the retry.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(BkColor.screen.copy(alpha = 0.6f))
                            .pointerInput(Unit) {
                                awaitPointerEventScope {
                                    while (true) {
                                        awaitPointerEvent(PointerEventPass.Initial).changes.forEach { change ->
                                            if (change.changedToDown() || change.changedToUp()) change.consume()
                                        }
                                    }
                                }
                            }
                            .testTag("explore.savedContent"),
                        contentAlignment = Alignment.Center,
                    ) {
                        OfflineCard(onRetry = { vm.retry(locale) })
                    }
                }
            }
            // A failure with nothing cached replaces the whole home.
            is LoadState.Failed -> ErrorStateScreen(
                error = state.error,
                modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars),
                onRetry = { vm.retry(locale) },
            )
            else -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center).testTag("explore.loading"),
                color = BkColor.azure,
            )
        }

        // The refresh that could not load: content stays, the reason shows until dismissed.
        BkToast(
            data = vm.notice?.let {
                BkToastData(
                    stringResource(if (it == ApiError.Offline) R.string.system_offline_check else R.string.system_error_body),
                    BkChipTone.Amber,
                )
            },
            onDismiss = vm::consumeNotice,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = BkCustomer.Spacing.l),
        )
    }

    SignInEntry(visible = showSignIn, context = SignInContext.Sheet, onDismiss = { showSignIn = false })
}

/**
 * The home's sections in display order; an empty slice of the payload skips its section.
 */
private fun LazyListScope.homeContent(
    home: HomePayload,
    onNavigate: RouteHandler,
    onSignIn: () -> Unit,
    onSeeTrips: () -> Unit,
) {
    item(key = "header") {
        // The header pads itself below the status bar and in from the page edges.
        Column {
            BkHeader(
                title = stringResource(R.string.explore_title),
                trailing = { BkSignInPill(onClick = onSignIn) },
            )
            HomeGreeting()
        }
    }
    item(key = "search") { HomeSearchBar { onNavigate(SearchRoute(query = "", focus = true)) } }
    item(key = "categories") {
        // Transfers have no category page: their chip opens the empty quote form.
        CategoryChips(
            onSelect = { category ->
                if (category == ExploreCategory.TRANSFERS) onNavigate(TransferQuoteRoute())
                else CategoryTapAction(onNavigate, category)()
            },
        )
    }
    item(key = "trip") { HomeTrip(home, onNavigate, onSeeTrips) }
    item(key = "transfer") {
        val route = HomeA1Model.bannerRoute(home)
        TransferBanner(route = route, onOpen = { onNavigate(TransferQuoteRoute(route?.fromSlug, route?.toSlug)) })
    }
    val popular = ExploreHomeModel.popularRow(home)
    if (popular.isNotEmpty()) {
        item(key = "popular") {
            HomeSection(stringResource(R.string.category_sort_popular)) {
                CardRow {
                    popular.forEach { item ->
                        when (item) {
                            is PopularItem.Product -> ProductCardView(
                                card = item.card,
                                modifier = Modifier
                                    .width(HomeCardWidth)
                                    .testTag("home.popular.${item.card.slug}")
                                    .clickable(role = Role.Button) {
                                        onNavigate(ProductRoute(item.card.kind.wire, item.card.slug))
                                    },
                            )
                            is PopularItem.Transfer -> TransferRouteCardView(
                                route = item.route,
                                modifier = Modifier
                                    .width(HomeCardWidth)
                                    .testTag("home.popular.${item.route.fromSlug}.${item.route.toSlug}")
                                    .clickable(role = Role.Button) {
                                        onNavigate(TransferQuoteRoute(item.route.fromSlug, item.route.toSlug))
                                    },
                            )
                        }
                    }
                }
            }
        }
    }
    // The first deal stands for the list; the section and the card both open Deals.
    home.deals.firstOrNull()?.let { deal ->
        item(key = "deals") {
            HomeSection(stringResource(R.string.explore_deals), onSeeAll = { onNavigate(DealsRoute) }) {
                DealCardView(
                    deal = deal,
                    modifier = Modifier
                        .padding(horizontal = BkCustomer.Spacing.page)
                        .testTag("home.deal.${deal.id}")
                        .clickable(role = Role.Button) { onNavigate(DealsRoute) },
                )
            }
        }
    }
    if (home.destinations.isNotEmpty()) {
        item(key = "destinations") {
            HomeSection(stringResource(R.string.search_destinations)) {
                CardRow {
                    home.destinations.forEach { destination ->
                        DestinationTile(
                            name = destination.name,
                            imageUrl = destination.imageUrl,
                            modifier = Modifier
                                .testTag("home.destination.${destination.slug}")
                                .clickable(role = Role.Button) { onNavigate(DestinationRoute(destination.slug)) },
                        )
                    }
                }
            }
        }
    }
    ExploreHomeModel.galleries(home).forEach { gallery ->
        val tag = "home.gallery.${gallery.vertical.name.lowercase()}"
        item(key = tag) {
            HomeSection(
                title = stringResource(gallery.vertical.title),
                onSeeAll = CategoryTapAction(onNavigate, gallery.vertical.category),
            ) {
                CardRowContent(gallery, HomeCardWidth, tag, onNavigate)()
            }
        }
    }
    item(key = "footer") { BrowseFooter() }
}

/** The greeting line, shown only to a guest with an upcoming booking and a known name. */
@Composable
private fun HomeGreeting() {
    val graph = LocalAppGraph.current
    val account = graph.account
    val strings = rememberStrings()
    val upcoming = if (account.showsAccount) account.trips?.upcoming.orEmpty() else emptyList()
    val fullName = (graph.session.state as? it.selvitro.customer.auth.SessionStore.State.SignedIn)?.account?.fullName
    val line = ExploreGreeting.greeting(upcoming, account.profile?.firstName, fullName, strings) ?: return
    Text(
        text = line,
        modifier = Modifier.padding(horizontal = BkCustomer.Spacing.page).testTag("explore.greeting"),
        style = TextStyle(color = BkColor.muted, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
    )
}

/** The "Your trip" card for the first upcoming trip; nothing while signed out or without trips. */
@Composable
private fun HomeTrip(home: HomePayload, onNavigate: RouteHandler, onSeeTrips: () -> Unit) {
    val account = LocalAppGraph.current.account
    if (!account.showsAccount) return
    YourTripCard(
        trips = account.trips?.upcoming.orEmpty(),
        home = home,
        onOpenTrip = { onNavigate(TripDetailNavigation.cardRoute(it)) },
        onSeeAll = onSeeTrips,
    )
}

/** The tappable search field; the real field lives on the search screen it opens. */
@Composable
private fun HomeSearchBar(onClick: () -> Unit) {
    val shape = RoundedCornerShape(BkCustomer.Radius.chip)
    Row(
        modifier = Modifier
            .padding(horizontal = BkCustomer.Spacing.page)
            .fillMaxWidth()
            .heightIn(min = BkCustomer.Size.minTouch)
            .clip(shape)
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line2, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp)
            .testTag("home.search"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(20.dp), tint = BkColor.muted)
        Text(
            text = stringResource(R.string.explore_search_placeholder),
            maxLines = 1,
            style = TextStyle(color = BkColor.muted, fontSize = 16.sp),
        )
    }
}

/** A titled home section; [onSeeAll] adds the title's "See all". */
@Composable
private fun HomeSection(
    title: String,
    onSeeAll: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m)) {
        BkSectionTitle(title = title, modifier = Modifier.padding(horizontal = BkCustomer.Spacing.page), onSeeAll = onSeeAll)
        content()
    }
}

/** A destination poster: its photo (or a place glyph) with the name below. */
@Composable
private fun DestinationTile(name: String, imageUrl: String?, modifier: Modifier = Modifier) {
    Column(modifier.width(120.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        RemoteImage(
            url = imageUrl,
            modifier = Modifier.fillMaxWidth().height(90.dp).clip(RoundedCornerShape(BkCustomer.Radius.tile)),
        )
        Text(
            text = name,
            maxLines = 2,
            style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.height(2.dp))
    }
}
