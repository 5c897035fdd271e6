/*
 * Renders the trips tab as a Compose screen whose data comes from a TripsViewModel created once
 * with the requested starting segment. It reads the model for the signed-in account and shows a
 * header with an error screen when loading failed. Otherwise it shows a pull-to-refresh scrolling
 * column with the offline banner, segment picker and content. Three effects push language and
 * account, connectivity and the app's trip list into the view model. Over the content it layers a
 * status-bar strip and a toast, then a claim sheet, an alternatives sheet and the add-booking
 * sheet. Content shows a skeleton until loaded, an empty screen with no trips at all, upcoming
 * sections around a hero card, or past trips grouped by month.
 */
package it.selvitro.customer.features.trips

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.customer.R
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.api.TripsPayload
import it.selvitro.customer.app.AccountRoute
import it.selvitro.customer.app.DestinationRoute
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.app.Tab
import it.selvitro.customer.app.TripDetailRoute
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkHeader
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.FitText
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.design.LocalSignInPillHidden
import it.selvitro.customer.design.RemoteImage
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.PostSignInScreen
import it.selvitro.customer.features.lookup.AddBookingSheet
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.tripdetail.TripDetailNavigation

/** Upcoming trips or the browsable past‑trip archive. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripsScreen(initialSegment: String? = null, onOpenTrip: (Any) -> Unit = {}, onRoute: (Any) -> Unit = {}) {
    val graph = LocalAppGraph.current
    val strings = rememberStrings()
    val language = graph.appState.locale
    // The factory runs only when no view model exists yet for this owner, so initialSegment
    // matters only on first creation: "past" maps to PAST, and any other value, including null,
    // maps to UPCOMING.
    val vm: TripsViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                TripsViewModel(
                    graph,
                    if (initialSegment == "past") TripsViewModel.Segment.PAST else TripsViewModel.Segment.UPCOMING,
                )
            }
        },
    )
    // A trip opened through router.open (push, session expiry) shows its detail once Trips is up.
    LaunchedEffect(graph.router.pending) {
        (graph.router.pending as? AccountRoute.Trip)?.let { graph.router.pending = null; onOpenTrip(TripDetailRoute(it.ref)) }
    }
    val offline = graph.reachability.isOffline
    // Null when nobody is signed in; it selects the model and also keys the start effect, so
    // signing in or out starts loading again.
    val accountKey = graph.session.account?.userId
    // Remembered so the same empty model instance is reused across recompositions rather than
    // rebuilt each time.
    val fallbackModel = remember { TripsModel() }
    // Falls back to an empty model while the view model has none for this account.
    val model = vm.modelFor(accountKey) ?: fallbackModel
    // Restarts whenever either the locale or the account changes, so a language switch or an
    // account change reloads through vm.start.
    LaunchedEffect(language, accountKey) { vm.start(language) }
    // Every change of the offline flag is reported, which lets the view model react both to losing
    // and to regaining the network.
    LaunchedEffect(offline) { vm.networkChanged(offline) }
    val appTrips = graph.account.trips
    // Keyed on the app-level trip list, so each new list value is handed to the view model.
    LaunchedEffect(appTrips) { vm.appTripsChanged(appTrips) }
    // Trip whose alternatives sheet is open; owned by the list, not the card.
    var alternativesFor by remember { mutableStateOf<TripSummary?>(null) }

    // Children are drawn in order, so the status strip and the toast are painted over the
    // scrolling content.
    Box(
        modifier = Modifier.fillMaxSize().background(BkColor.screen).testTag("screen.trips"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Copied into a local so the when branch can smart-cast it and read state.error.
        val state = model.state
        when (state) {
            is LoadState.Failed -> {
                Column(Modifier.fillMaxSize()) {
                    Header()
                    // weight(1f) gives the error screen all height left under the header; retry
                    // goes through reload, not the pull-to-refresh path.
                    ErrorStateScreen(error = state.error, modifier = Modifier.weight(1f), onRetry = { vm.reload() })
                }
            }
            else -> {
                // Every state other than Failed lands here, including loading; Content decides
                // whether to show the skeleton.
                PullToRefreshBox(
                    isRefreshing = vm.isRefreshing,
                    onRefresh = vm::refresh,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // The header sits inside the scrolling column, so it scrolls away with the
                    // list and the status strip below covers it.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(bottom = BkCustomer.Spacing.xl),
                        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
                    ) {
                        Header()
                        Column(Modifier.padding(horizontal = BkCustomer.Spacing.page), Arrangement.spacedBy(BkCustomer.Spacing.m)) {
                            // The model decides visibility from the offline flag; the banner shows
                            // the saved time and retries with reload.
                            if (model.showsOfflineBanner(offline)) TripsOfflineBanner(model.savedAt, strings, { vm.reload() })
                            // Selection writes straight to the view model's segment, which Content
                            // reads to choose the list.
                            SegmentPicker(vm.segment, strings, onSelect = { vm.segment = it })
                            // Trips are turned into a card route before going to onOpenTrip;
                            // alternatives only set the local sheet state.
                            Content(state, vm, strings, onOpen = { onOpenTrip(TripDetailNavigation.cardRoute(it)) }, onRoute = onRoute, onAlternatives = { alternativesFor = it })
                        }
                    }
                }
            }
        }
        // Solid strip behind the status bar so scrolled content does not show through it.
        Box(Modifier.fillMaxWidth().windowInsetsTopHeight(WindowInsets.statusBars).background(BkColor.screen))
        // Prefer the payment result toast; otherwise the notice shows as an amber toast.
        val payResult = vm.payResult
        // TripPay.notice yields a pair whose first and second become the toast's text and tone.
        val fields = payResult?.let { TripPay.notice(it, strings) }
        // Dismissing clears the pay result when one is set, otherwise the notice, so the next
        // pending message can appear.
        BkToast(
            data = fields?.let { BkToastData(it.first, it.second) } ?: vm.notice?.let { BkToastData(stringResource(it), BkChipTone.Amber) },
            onDismiss = { if (vm.payResult != null) vm.consumePayResult() else vm.consumeNotice() },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = BkCustomer.Spacing.l)
                .semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
    // Claim flow sheet; the sign-in pill is hidden while it is open.
    vm.claimFlow?.let { flow ->
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Dismissing the sheet calls closeClaim, which is expected to clear claimFlow and so
        // remove this sheet on the next composition.
        ModalBottomSheet(
            onDismissRequest = vm::closeClaim,
            sheetState = sheetState,
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            containerColor = BkColor.screen,
        ) {
            CompositionLocalProvider(LocalSignInPillHidden provides true) {
                // The content takes 94% of the sheet height, and imePadding keeps the form above
                // the keyboard.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.94f)
                        .imePadding()
                        .testTag("trips.claimSheet"),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The flow's own dismiss and the sheet's dismiss both end in closeClaim, so
                    // either way closes the claim.
                    PostSignInScreen(coordinator = flow, onClose = vm::closeClaim)
                }
            }
        }
    }
    // The sheet exists only while a trip is chosen; its close callback resets the choice to null.
    alternativesFor?.let { TripAlternativesSheet(it, strings, onRoute, { alternativesFor = null }) }
    // Always composed, with visibility driven by vm.addShown; needing sign-in just closes the
    // sheet like a normal close.
    AddBookingSheet(
        visible = vm.addShown,
        api = graph.accountApi,
        onClaimed = { vm.closeAdd() },
        onCancel = vm::closeAdd,
    )
}

@Composable
private fun Header() {
    // Large title with an empty trailing slot, shared by the error and loaded layouts.
    BkHeader(title = stringResource(R.string.tab_trips), titleSize = 34.sp) {}
}

@Composable
private fun Content(
    state: LoadState<TripsPayload>,
    vm: TripsViewModel,
    strings: Strings,
    onOpen: (TripSummary) -> Unit,
    onRoute: (Any) -> Unit,
    onAlternatives: (TripSummary) -> Unit,
) {
    val graph = LocalAppGraph.current
    // Only a Loaded state yields a payload; any other state shows the skeleton and returns early.
    val payload = (state as? LoadState.Loaded)?.value
    if (payload == null) { TripsSkeleton(strings); return }

    // With no trips in either list the empty screen replaces the segments, whichever segment is
    // selected.
    if (payload.upcoming.isEmpty() && payload.past.isEmpty()) {
        // The body text depends on the account email, whether the profile uses a private relay
        // address, and whether the email was already shared.
        val body = TripCardText.emptyBody(graph.session.account?.email, graph.account.profile?.isPrivateRelay == true, strings, payload.emailShared)
        // One flag drives both action and label: when the email is shared, the button opens the
        // add-booking sheet; otherwise it starts linking bookings.
        TripsEmptyScreen(
            body = body,
            isChecking = vm.checkingLink,
            s = strings,
            onLink = if (payload.emailShared) vm::openAdd else vm::linkBookings,
            onExplore = { graph.router.tab = Tab.EXPLORE },
            modifier = Modifier.padding(top = BkCustomer.Spacing.s),
            linkTitle = strings.get(if (payload.emailShared) R.string.trips_empty_add_reference else R.string.trips_empty_link),
        )
        return
    }

    // Reached only when at least one list has trips; an empty upcoming list with past trips shows
    // the coming-back card instead.
    when (vm.segment) {
        TripsViewModel.Segment.UPCOMING -> {
            if (payload.upcoming.isEmpty()) ComingBack() else {
                Upcoming(payload, strings, onPay = payOf(vm, strings), payingRef = vm.payingRef, onOpen = onOpen, model = vm, onRoute = onRoute)
            }
        }
        TripsViewModel.Segment.PAST -> {
            if (payload.past.isEmpty()) {
                // Shown when the past list is empty but upcoming trips exist.
                Text(strings.get(R.string.trips_past_empty), modifier = Modifier.fillMaxWidth().padding(vertical = BkCustomer.Spacing.xl),
                    textAlign = TextAlign.Center, style = TextStyle(color = BkColor.muted, fontSize = 16.sp))
            } else Past(payload, strings, onOpen, onAlternatives)
        }
    }
}

/** Upcoming / Past explicit select grid — real buttons with `role tab`, not a tapped label. */
@Composable
private fun SegmentPicker(segment: TripsViewModel.Segment, strings: Strings, onSelect: (TripsViewModel.Segment) -> Unit) {
    // The outer shape uses 14dp corners with 4dp padding, so the inner 10dp buttons nest inside
    // it.
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier.fillMaxWidth().clip(shape).background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        // `Top` with `heightIn(min = minTouch)` on each button keeps both buttons the same height,
        // so the active fill sits flush.
        verticalAlignment = Alignment.Top,
    ) {
        // Each button is selected only when its segment equals the current one, so exactly one is
        // filled at any time.
        SegmentButton(strings.get(R.string.trips_upcoming), selected = segment == TripsViewModel.Segment.UPCOMING, tag = "trips.segment.upcoming") { onSelect(TripsViewModel.Segment.UPCOMING) }
        SegmentButton(strings.get(R.string.trips_past), selected = segment == TripsViewModel.Segment.PAST, tag = "trips.segment.past") { onSelect(TripsViewModel.Segment.PAST) }
    }
}

@Composable
private fun RowScope.SegmentButton(label: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // weight(1f) splits the row evenly; the Tab role and selected semantics let accessibility
    // services report which segment is active.
    Box(
        modifier = Modifier
            .weight(1f)
            .heightIn(min = BkCustomer.Size.minTouch)
            .clip(shape).background(if (selected) BkColor.ink else BkColor.card, shape)
            .clickable(role = Role.Tab, onClick = onClick).semantics { this.selected = selected }.testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // Never ellipsize: a clipped "Past" mislabels the archive. Fit or shrink the label instead.
        FitText(
            text = AnnotatedString(label),
            style = TextStyle(
                color = if (selected) BkColor.card else BkColor.ink,
                fontSize = 16.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                textAlign = TextAlign.Center,
            ),
            modifier = Modifier.padding(horizontal = 6.dp),
            maxLines = 1,
        )
    }
}

@Composable
private fun SectionTitle(text: String, size: Int = 20) {
    // Marked as a heading so screen readers can jump between sections; size is given in sp.
    Text(text, modifier = Modifier.padding(top = 6.dp).semantics { heading() },
        style = TextStyle(color = BkColor.ink, fontSize = size.sp, fontWeight = FontWeight.Bold))
}

/** Builds the pay handler on top of the app's deposit payment flow. */
@Composable
private fun payOf(vm: TripsViewModel, strings: Strings): (TripSummary) -> Unit {
    val graph = LocalAppGraph.current
    // The deposit flow is rebuilt only when the graph or strings change.
    val flow = remember(graph, strings) { graph.depositFlow(strings) }
    // Remembering the lambda on vm and flow keeps the same instance across recompositions, so the
    // cards receiving it are not handed a new handler each time.
    return remember<(TripSummary) -> Unit>(vm, flow) { { trip -> vm.pay(trip, flow) } }
}

@Composable
private fun Upcoming(payload: TripsPayload, strings: Strings, onPay: (TripSummary) -> Unit, payingRef: String?, onOpen: (TripSummary) -> Unit, model: TripsViewModel, onRoute: (Any) -> Unit) {
    // Upcoming trips are split relative to today's date into an optional hero, a this-trip group
    // and a later group.
    val sections = TripSections.upcoming(payload.upcoming, TripSections.today())
    // Past trips are included so leg captions and linked legs can find related trips in either
    // list.
    val all = payload.upcoming + payload.past
    val heroRef = sections.hero?.ref
    // Reloads the useful strip whenever the hero trip or the language changes.
    LaunchedEffect(heroRef, strings.language) { model.loadUseful(heroRef, strings.language) }
    val hero = sections.hero
    if (hero != null) {
        // No title is shown when the label maps to null, which happens for undated heroes.
        heroLabel(sections.heroLabel, strings)?.let { SectionTitle(it) }
        TripHeroCard(
            trip = hero, caption = TripSections.legCaption(hero, all, strings), linked = TripSections.linkedLeg(hero, all), s = strings,
            onPay = { onPay(hero) }, paying = payingRef == hero.ref,
            onOpen = { onOpen(hero) },
        )
        // Useful strip: the place opens its destination, each item opens its own route.
        model.useful?.let { useful ->
            TripUsefulStrip(
                suggestions = useful,
                heroImage = hero.imageUrl,
                s = strings,
                onSeeAll = useful.place?.let { place -> { onRoute(DestinationRoute(place.slug)) } },
                onItem = { TripDetailNavigation.routeFor(it)?.let(onRoute) },
            )
        }
    }
    // Each group is drawn only when non-empty, so an upcoming list with just a hero shows no
    // further titles.
    if (sections.thisTrip.isNotEmpty()) {
        SectionTitle(strings.get(R.string.trips_this_trip))
        Rows(sections.thisTrip, all, strings, onOpen, onPay, payingRef)
    }
    if (sections.later.isNotEmpty()) {
        SectionTitle(strings.get(R.string.trips_later))
        Rows(sections.later, all, strings, onOpen, onPay, payingRef)
    }
}

@Composable
private fun Rows(trips: List<TripSummary>, all: List<TripSummary>, strings: Strings, onOpen: (TripSummary) -> Unit, onPay: ((TripSummary) -> Unit)? = null, payingRef: String? = null) {
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        trips.forEach { trip ->
            TripRow(trip = trip, caption = TripSections.legCaption(trip, all, strings), linked = TripSections.linkedLeg(trip, all), s = strings,
                onPay = onPay?.let { { it(trip) } }, paying = payingRef == trip.ref,
                onOpen = { onOpen(trip) })
        }
    }
}

/**
 * Today and Tomorrow map to fixed strings, a Date label is formatted with weekday, day and month
 * in the current language, and Undated yields null so the caller omits the title.
 */
private fun heroLabel(label: TripSections.HeroLabel, s: Strings): String? = when (label) {
    TripSections.HeroLabel.Today -> s.get(R.string.trips_today)
    TripSections.HeroLabel.Tomorrow -> s.get(R.string.trips_tomorrow)
    // Falls back to the raw ISO date when it can't be parsed or formatted.
    is TripSections.HeroLabel.Date -> TripDates.isoDay(label.iso)?.let { TripDates.weekdayDayMonth(it, s.language) } ?: label.iso
    TripSections.HeroLabel.Undated -> null
}

/** Past: trips grouped by month, each card with a legs caption and an alternatives sheet. */
@Composable
private fun Past(payload: TripsPayload, strings: Strings, onOpen: (TripSummary) -> Unit, onAlternatives: (TripSummary) -> Unit) {
    val all = payload.upcoming + payload.past
    // Past trips come back as month groups; a month whose title cannot be built still shows its
    // cards, just without a heading.
    TripSections.pastByMonth(payload.past).forEach { (month, trips) ->
        TripSections.monthTitle(month, strings.language)?.let { SectionTitle(it, 22) }
        Column(Modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            trips.forEach { trip ->
                PastTripCard(
                    trip = trip, caption = TripSections.legCaption(trip, all, strings), linked = TripSections.linkedLeg(trip, all), s = strings,
                    onAlternatives = { onAlternatives(trip) },
                    onOpen = { onOpen(trip) },
                )
            }
        }
    }
    // The coming-back card always closes the archive, after the last month group.
    ComingBack(Modifier.padding(top = BkCustomer.Spacing.s))
}

/** Card inviting the user to plan the next trip: image | title + body + button. */
@Composable
private fun ComingBack(modifier: Modifier = Modifier) {
    val graph = LocalAppGraph.current
    val strings = rememberStrings()
    // Uses the first home destination's image; with no home data or no destinations the card shows
    // text only.
    val image = graph.appState.home?.destinations?.firstOrNull()?.imageUrl
    // height(IntrinsicSize.Min) gives the row a definite height, so the image's fillMaxHeight
    // matches the text column.
    Row(
        modifier = modifier.fillMaxWidth().height(IntrinsicSize.Min).tripCard(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (image != null) {
            // clearAndSetSemantics hides the decorative image from accessibility, so only the text
            // and button are read.
            RemoteImage(
                url = image,
                modifier = Modifier.width(104.dp).fillMaxHeight().clearAndSetSemantics {},
            )
        }
        Column(Modifier.weight(1f).padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(strings.get(R.string.trips_coming_back), style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
            Text(strings.get(R.string.trips_coming_back_body), style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
            // The button switches to the explore tab, the same action the empty screen's explore
            // option uses.
            BkIconButton(
                text = strings.get(R.string.trips_plan_next),
                look = IconButtonLook.Primary,
                onClick = { graph.router.tab = Tab.EXPLORE },
                modifier = Modifier.padding(top = 6.dp).testTag("trips.planNext"),
                height = 44.dp,
                fullWidth = false,
                fontSize = 15.sp,
            )
        }
    }
}
