/*
 * Composable search screen: it takes a view model from the app graph and keeps it in step with the
 * locale and the current departure. From there it draws the top bar, the query field, a departure
 * band and a result area whose content depends on the query and the load state. The field's focus,
 * the keyboard and scrolling in the result area work together: picking, submitting or dragging
 * clears focus and hides the keyboard, which switches compact suggestions to full results.
 * Sign-in, departure picking and tour quoting open as overlays from flags and a flow held here.
 */
package it.selvitro.customer.features.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.customer.R
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry
import it.selvitro.customer.features.nearby.BandTone
import it.selvitro.customer.features.nearby.DepartureAskBand
import it.selvitro.customer.features.nearby.DepartureBand
import it.selvitro.customer.features.nearby.DepartureSheet
import it.selvitro.customer.features.nearby.rememberNearbyLocator
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.tours.SearchGroupLogic
import it.selvitro.customer.features.tours.TourQuoteHost
import it.selvitro.customer.features.tours.rememberTourQuoteFlow
import kotlin.math.abs
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.layout.SubcomposeLayout
import it.selvitro.customer.design.BkCustomerBrand
import it.selvitro.customer.design.BkSignInPill
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.Search
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkRadius
import it.selvitro.customer.design.FitText
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import it.selvitro.customer.api.SearchPayload
import it.selvitro.customer.app.DestinationRoute
import it.selvitro.customer.features.explore.ProductRow
import androidx.compose.foundation.horizontalScroll
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextAlign
import it.selvitro.customer.api.TransferRouteCard
import it.selvitro.customer.design.BkFilterChip
import it.selvitro.customer.features.explore.BrowseFooter
import it.selvitro.customer.api.DestinationCard
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.TransferLocationRef
import it.selvitro.customer.app.ProductRoute
import it.selvitro.customer.features.explore.ProductGrid

/**
 * The opt-in is needed for WindowInsets.isImeVisible, which is an experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SearchScreen(
    initialQuery: String,
    focus: Boolean,
    onRoute: (Any) -> Unit,
    onBack: () -> Unit,
) {
    val graph = LocalAppGraph.current
    val locale = graph.appState.locale
    // The factory lambda runs only when no SearchViewModel exists yet for this owner, so
    // initialQuery seeds only the first instance and a later value is ignored by an existing one.
    val vm: SearchViewModel = viewModel { SearchViewModel(graph, initialQuery) }
    // Runs on first composition and again whenever locale changes, each time passing the new
    // locale to the view model.
    LaunchedEffect(locale) { vm.syncLocale(locale) }
    // Current departure, if one is set.
    val departure = graph.departure.current

    // Start the nearby locator once when the screen opens.
    val nearbyLocator = rememberNearbyLocator()
    // The sheet, sign-in and started flags are saveable, so they survive configuration changes;
    // searchFocused is plain remember because onFocusChanged reports focus again.
    var departureOpen by rememberSaveable { mutableStateOf(false) }
    val tourQuote = rememberTourQuoteFlow()
    LaunchedEffect(Unit) { nearbyLocator.autoStart() }

    // Re-sync the model whenever the departure slug changes.
    LaunchedEffect(departure?.slug) { vm.syncDeparture(departure?.slug) }

    // Passing dark = false here is the same on every recomposition of this screen.
    StatusBarIcons(dark = false)
    val model = vm.model
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    var searchFocused by remember { mutableStateOf(false) }
    var started by rememberSaveable { mutableStateOf(false) }
    var signInOpen by rememberSaveable { mutableStateOf(false) }
    // Read on every recomposition, so opening or closing the keyboard recomposes the screen and
    // can switch the result area between suggestions and full results.
    val imeVisible = WindowInsets.isImeVisible
    val uriHandler = rememberLinkOpener()
    val strings = rememberStrings()

    // Focus the field and show the keyboard only on the first start of the screen.
    LaunchedEffect(Unit) {
        // The effect runs again when the screen re-enters composition, for example after rotation;
        // because started is saved, this guard stops focus and keyboard from being forced open a
        // second time.
        if (started) return@LaunchedEffect
        started = true
        if (focus) {
            focusRequester.requestFocus()
            keyboardController?.show()
        }
    }

    // Picking a recent query or a suggestion hides the keyboard and runs that query.
    val onPick: (String) -> Unit = { query ->
        focusManager.clearFocus()
        keyboardController?.hide()
        vm.pick(query)
    }

    // Hide the keyboard and clear focus when the user drags the result area.
    val dismissKeyboardOnDrag = remember(focusManager, keyboardController) {
        // Remembered with focusManager and keyboardController as keys, so a new connection is
        // built only when one of them changes.
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only drags from the user with a vertical delta over one pixel count;
                // fling-driven scrolling and tiny jitters leave the keyboard alone.
                if (source == NestedScrollSource.UserInput && abs(available.y) > 1f) {
                    keyboardController?.hide()
                    focusManager.clearFocus()
                }
                // Consuming nothing here leaves the whole scroll delta to the scrolling content
                // inside the box.
                return Offset.Zero
            }
        }
    }
    // The test tag lets UI tests find the whole screen.
    Column(Modifier.fillMaxSize().background(BkColor.Screen).testTag("screen.search")) {
        // The sign-in action only sets a flag; the sheet itself is drawn by SignInEntry below the
        // Column.
        SearchTopBar(onBack = onBack, onSignIn = { signInOpen = true })
        SearchField(
            query = model.query,
            focused = searchFocused,
            onQueryChange = vm::onQueryChange,
            onClear = {
                vm.onQueryChange("")
                focusRequester.requestFocus()
                keyboardController?.show()
            },
            onSearch = {
                focusManager.clearFocus()
                keyboardController?.hide()
                vm.submit()
            },
            modifier = Modifier
                .padding(horizontal = BkCustomer.Spacing.Page)
                .padding(top = 4.dp, bottom = BkCustomer.Spacing.S)
                .focusRequester(focusRequester)
                .onFocusChanged { searchFocused = it.isFocused },
        )
        // "Leaving from" context: the current departure, which can be changed from here.
        departure?.let { dep ->
            DepartureBand(
                label = stringResource(R.string.nearby_leaving_from),
                name = dep.name,
                tone = BandTone.NEUTRAL,
                onClick = { departureOpen = true },
                modifier = Modifier.padding(bottom = BkCustomer.Spacing.S),
            )
        } ?: DepartureAskBand(
            onClick = { departureOpen = true },
            modifier = Modifier.padding(bottom = BkCustomer.Spacing.S),
        )
        // The result area takes the remaining height and stays above the keyboard and the navigation bar.
        val imePad = Modifier
            .fillMaxWidth()
            .weight(1f)
            .nestedScroll(dismissKeyboardOnDrag)
            .windowInsetsPadding(
                WindowInsets.ime.union(WindowInsets.navigationBars)
                    .only(WindowInsetsSides.Bottom),
            )
        // Children align top-start by default; the spinner overrides this with its own TopCenter
        // alignment.
        Box(imePad, contentAlignment = Alignment.TopStart) {
            // Below the length threshold the load state is ignored and recent queries are shown,
            // so a query shortened back under the threshold always returns to this view.
            if (!model.isQueryLongEnough) {
                Idle(recents = model.recentQueries, onPick = onPick)
            } else {
                // Idle and Loading both show the spinner, so a query that is long enough but not
                // yet sent looks the same as one in progress.
                when (val state = model.state) {
                    is LoadState.Idle, is LoadState.Loading -> {
                        // The label is read here because stringResource is composable and cannot
                        // be called inside the semantics block.
                        val loadingLabel = stringResource(R.string.common_loading)
                        CircularProgressIndicator(
                            color = BkColor.Azure,
                            modifier = Modifier.align(Alignment.TopCenter).padding(top = 32.dp)
                                .semantics { contentDescription = loadingLabel }
                                .testTag("search.loading"),
                        )
                    }
                    is LoadState.Failed -> ErrorStateScreen(
                        error = state.error,
                        onRetry = vm::retry,
                    )
                    is LoadState.Loaded -> {
                        // The loaded payload is reused by every branch below; grouped can be null.
                        val payload = state.value
                        val grouped = payload.grouped
                        // The branches are checked in order. For example, with a non-empty payload
                        // without grouped results, the user typing with the keyboard open sees
                        // SuggestionList; after onSearch clears focus and hides the keyboard, the
                        // same payload shows as Results.
                        when {
                            // Grouped results take priority whenever any group has results.
                            grouped != null && SearchGroupLogic.hasResults(grouped, payload) -> GroupedResults(
                                payload = payload,
                                grouped = grouped,
                                onRoute = onRoute,
                                onTourItem = { item -> if (departure == null) departureOpen = true else tourQuote.item = item },
                            )
                            // Suggestion names come from the query and the home data in appState;
                            // picking one goes through onPick, so it runs like a typed query.
                            payload.isEmpty -> SearchEmptyView(
                                query = payload.query,
                                suggestions = SearchSuggestions.names(payload.query, graph.appState.home),
                                onPick = onPick,
                                onAskWhatsApp = { uriHandler.whatsapp(graph.appState.content?.support?.whatsappUrl, strings.get(R.string.support_whatsapp_prefill)) },
                            )
                            // While the field is focused and the keyboard is open, show compact suggestions.
                            searchFocused && imeVisible -> SuggestionList(payload, onRoute)
                            else -> Results(
                                payload = payload,
                                filter = model.filter,
                                onFilter = { model.filter = it },
                                routes = graph.appState.home?.transfers.orEmpty(),
                                onRoute = onRoute,
                            )
                        }
                    }
                }
            }
        }
    }

    // Drawn outside the Column so it can cover the whole screen; dismissing it only resets
    // signInOpen.
    SignInEntry(visible = signInOpen, context = SignInContext.Sheet, onDismiss = { signInOpen = false })

    // Departure picker sheet.
    if (departureOpen) {
        // The sheet shares the locator that was auto-started above; a new choice changes
        // departure, and the slug-keyed effect then syncs the view model.
        DepartureSheet(
            locator = nearbyLocator,
            onDismiss = { departureOpen = false },
        )
    }

    // It receives the same tourQuote flow that grouped tour items feed through onTourItem, plus
    // the current departure's slug and name; once priced it calls the view model's retry.
    TourQuoteHost(tourQuote, departure?.slug, departure?.name, onRoute, onPriced = vm::retry)
}

/*
 * Builds the search screen's top bar as one custom layout that decides at measure time whether the
 * brand is shown. It subcomposes three slots: the back button, the sign-in pill and the brand. It
 * measures each one loosely, then checks the brand's centered span against the widths of the other
 * two before placing anything.
 */
/** Test tag on the search top bar. */
internal const val TAG_SEARCH_BAR = "search.bar"

/**
 * Search top bar: a back button at the start, the sign-in pill at the end and the brand
 * centered between them, shown only when it fits without overlapping either.
 */
@Composable
private fun SearchTopBar(onBack: () -> Unit, onSignIn: () -> Unit) {
    // Resolved once during composition and captured by the back button's semantics lambda, which
    // is not a composable scope.
    val s = stringResource(R.string.common_back)
    // The horizontal page padding shrinks the incoming constraints, so maxWidth below is the width
    // inside that padding, and the 52dp minimum arrives as constraints.minHeight.
    SubcomposeLayout(
        modifier = Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = BkCustomer.Spacing.page).defaultMinSize(minHeight = 52.dp).testTag(TAG_SEARCH_BAR),
    ) { constraints ->
        val barW = constraints.maxWidth
        // Measure each slot at its intrinsic size so the brand's own width, not the bar width,
        // drives both the non-overlap test and the centering below.
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        // Minimum gap between the brand and the back button or the pill.
        val gap = 8.dp.roundToPx()
        // The back target takes the minimum touch size with the arrow at its start, so its full
        // width, not the 24dp icon, counts against the brand.
        val back = subcompose("back") {
            Box(
                modifier = Modifier.size(BkCustomer.Size.minTouch)
                    .clickable(role = Role.Button, onClick = onBack)
                    .semantics { contentDescription = s }
                    .testTag("topbar.back"),
                contentAlignment = Alignment.CenterStart,
            ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, Modifier.size(24.dp), tint = BkColor.Ink) }
        }.first().measure(loose)
        val pill = subcompose("pill") {
            // The bar's only trailing action; the Box keeps one measurable when the pill hides (signed in).
            Box { BkSignInPill(onClick = onSignIn) }
        }.first().measure(loose)
        // The brand is always measured, even when it ends up not placed.
        val brand = subcompose("brand") { BkCustomerBrand() }.first().measure(loose)
        // Integer division rounds down, e.g. barW 360 and brand 120 give brandLeft 120; with back
        // 48, pill 96 and gap 8px the test is 120 >= 56 and 240 <= 256, so the brand shows.
        val brandLeft = (barW - brand.width) / 2
        // Show the brand only when, centered, it clears the back button and the pill by at least one gap.
        val centered = brandLeft >= back.width + gap && brandLeft + brand.width <= barW - pill.width - gap
        // A hidden brand adds no height, so it can never make the bar taller.
        val barH = maxOf(
            constraints.minHeight, back.height, pill.height,
            if (centered) brand.height else 0,
        )
        layout(barW, barH) {
            // All slots are vertically centered on the bar.
            back.placeRelative(0, (barH - back.height) / 2)
            if (centered) brand.placeRelative(brandLeft, (barH - brand.height) / 2)
            // placeRelative mirrors x in right-to-left layouts, swapping the back button and pill
            // sides.
            pill.placeRelative(barW - pill.width, (barH - pill.height) / 2)
        }
    }
}

/*
 * Draws a single-line search input as a rounded field with a leading search icon. A placeholder
 * shows only while the query is empty, and a clear button shows only while it is not. The text is
 * hoisted: the field shows the given query and reports each edit through onQueryChange, so the
 * caller must pass the new value back for typing to appear. Focus comes in as a parameter rather
 * than being observed here, so the border changes only when the caller tracks focus and passes it.
 */
/**
 * The keyboard's Search key calls onSearch. The clear button only calls onClear, so the caller
 * decides what the query becomes.
 */
@Composable
private fun SearchField(
    query: String,
    focused: Boolean,
    onQueryChange: (String) -> Unit,
    onClear: () -> Unit,
    onSearch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape is shared by clip, background and border, so the fill and the outline have the
    // same corners.
    val shape = RoundedCornerShape(BkRadius.field)
    // This is resolved in composable scope because the semantics lambda below is not composable
    // and cannot call stringResource.
    val clearLabel = stringResource(R.string.common_clear)
    // Autocorrect and auto-capitalization are off, so onQueryChange receives the query exactly as
    // typed.
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        singleLine = true,
        cursorBrush = SolidColor(BkColor.azure),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Search,
        ),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        textStyle = TextStyle(fontSize = 17.sp, color = BkColor.ink),
        modifier = modifier
            .fillMaxWidth()
            .testTag("search.field"),
    ) { innerTextField ->
        // Focus is shown as a stronger border.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 48.dp)
                .clip(shape)
                .background(BkColor.card, shape)
                .border(
                    width = if (focused) 1.5.dp else 1.dp,
                    color = if (focused) BkColor.azure else BkColor.line2,
                    shape = shape,
                )
                .padding(start = BkCustomer.Spacing.L, end = 4.dp),
        ) {
            // The search icon is decorative, and its null contentDescription keeps it out of
            // accessibility output.
            Icon(
                Icons.Outlined.Search,
                contentDescription = null,
                tint = BkColor.ink,
                modifier = Modifier.size(20.dp),
            )
            // Weight 1f gives this area all the width left after the icon and the optional clear
            // button. The placeholder and the editable text share this Box, so the placeholder
            // sits where typed text begins.
            Box(
                modifier = Modifier.weight(1f).padding(vertical = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder vanishes as soon as the first character arrives, because the
                // condition is tested against the hoisted query.
                if (query.isEmpty()) {
                    FitText(
                        text = AnnotatedString(stringResource(R.string.explore_search_placeholder)),
                        style = TextStyle(fontSize = 17.sp, color = BkColor.muted),
                        minScale = 0.75f,
                    )
                }
                // innerTextField draws the editable text and cursor and is called once per
                // decoration. It is drawn after the placeholder, so it sits above it.
                innerTextField()
            }
            // There is nothing to clear while the query is empty, so the button is left out
            // entirely.
            if (query.isNotEmpty()) {
                // The icon has no description, so the accessibility label goes on this clickable
                // box. That makes screen readers announce the whole touch target as one button.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(40.dp, BkCustomer.Size.minTouch)
                        .clickable(role = Role.Button, onClick = onClear)
                        .semantics { contentDescription = clearLabel }
                        .testTag("search.clear"),
                ) {
                    // A 22dp icon sits centred in a box 40dp wide, so taps near the icon still
                    // land on the button.
                    Icon(
                        Icons.Filled.Cancel,
                        contentDescription = null,
                        tint = BkColor.faint,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
        }
    }
}

/*
 * Renders one search chip in two layers. An outer Box takes the caller's modifier, enforces the
 * touch-height minimum and handles the click. An inner Row draws the visible rounded pill, with
 * the icon and label spaced 6dp apart.
 */
// A bordered, clickable chip that shows a text label and an optional clock icon.
@Composable
internal fun SearchChip(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showsClock: Boolean = false,
) {
    // One shape feeds clip, background and border, so all three follow the same rounded corners.
    val shape = RoundedCornerShape(BkCustomer.Radius.chip)
    // The click and the touch minimum live on this outer Box, so the tappable area can be taller
    // than the drawn chip, which is centred inside it.
    Box(
        modifier = modifier
            .sizeIn(minHeight = BkCustomer.Size.minTouch)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Padding comes after border in the chain, so the 12dp inset sits inside the outline.
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = BkCustomer.Size.chipHeight)
                .clip(shape)
                .background(color = BkColor.card, shape = shape)
                .border(width = 1.dp, color = BkColor.line2, shape = shape)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showsClock) {
                // A null description keeps the icon silent for accessibility; only the label is
                // read.
                Icon(
                    imageVector = Icons.Outlined.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = BkColor.ink,
                )
            }
            // A weight with fill = false lets the label shrink but never stretch. A long label
            // therefore ellipsizes on one line instead of pushing the icon out.
            Text(
                text = text,
                modifier = Modifier.weight(1f, fill = false),
                style = TextStyle(
                    color = BkColor.ink,
                    fontSize = BkCustomer.Type.chip,
                    fontWeight = FontWeight.Medium,
                ),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/*
 * Renders the search screen's idle state, shown before a query is typed: a muted hint line, then
 * any recent searches as wrapping chips. Tapping a chip passes its exact string back through the
 * callback, so the caller decides what a pick does.
 */
/** Contenuto quando non c'è una query: suggerimento + ricerche recenti. */
@Composable
private fun Idle(recents: List<String>, onPick: (String) -> Unit) {
    // The column scrolls vertically so a long list of chips stays reachable, and its children sit
    // 20dp apart.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The hint is inset 8dp further than the page margin that the chip row uses.
        androidx.compose.material3.Text(
            text = stringResource(R.string.search_hint),
            modifier = Modifier.padding(horizontal = BkCustomer.Spacing.page + 8.dp),
            style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
        )
        // With an empty list, the whole section, header included, is left out and only the hint
        // shows.
        if (recents.isNotEmpty()) {
            SearchSection(stringResource(R.string.search_recent)) {
                FlowRow(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = BkCustomer.Spacing.page),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each chip's test tag embeds the raw string, so two equal recents share a
                    // tag.
                    recents.forEach { r ->
                        SearchChip(r, { onPick(r) }, Modifier.testTag("search.recent.$r"), true)
                    }
                }
            }
        }
    }
}

/*
 * Renders search suggestions from a SearchPayload as a scrollable column of up to three titled
 * sections: destinations, locations and products, in that fixed order. Each row's click hands a
 * route object to onRoute, and the caller decides where to navigate.
 */
/**
 * onRoute is typed Any, so the caller must handle every route shape sent here: DestinationRoute,
 * the result of SearchTransfers.destination and the result of productRoute.
 */
@Composable
private fun SuggestionList(
    payload: SearchPayload,
    onRoute: (Any) -> Unit,
) {
    // Padding comes after verticalScroll, so it pads the scrolled content and moves with it
    // instead of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 8.dp, bottom = BkCustomer.Spacing.xl)
            .testTag("search.suggestions"),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // A section with an empty list is left out entirely, title included; with all three lists
        // empty the column still fills the screen but shows nothing.
        if (payload.destinations.isNotEmpty()) {
            SearchSection(title = stringResource(R.string.search_destinations)) {
                SearchRowsCard(payload.destinations) { item ->
                    val rowStyle = SearchRowStyle.COMPACT
                    DestinationRow(
                        item,
                        rowStyle,
                        remember(onRoute, item) { { onRoute(DestinationRoute(item.slug)) } },
                    )
                }
            }
        }
        if (payload.locations.isNotEmpty()) {
            SearchSection(title = stringResource(R.string.search_locations)) {
                SearchRowsCard(payload.locations) { item ->
                    val rowStyle = SearchRowStyle.COMPACT
                    LocationRow(
                        item,
                        null,
                        style = rowStyle,
                        onClick = remember(onRoute, item) {
                            { onRoute(SearchTransfers.destination(item, null)) }
                        },
                    )
                }
            }
        }
        if (payload.cards.isNotEmpty()) {
            SearchSection(title = stringResource(R.string.search_products)) {
                // Product rows take no SearchRowStyle, unlike the two sections above, and route
                // through productRoute.
                SearchRowsCard(payload.cards) { item ->
                    ProductRow(item, remember(onRoute, item) { { onRoute(productRoute(item)) } })
                }
            }
        }
    }
}

/*
 * Shows search results for one payload, narrowed by the selected SearchFilter. The caller holds
 * the filter and gets the chosen chip back through onFilter, so a chip tap changes the results
 * only after the caller passes the new filter in. Taps on result cards go out through onRoute.
 */
// Lays out the search filter chips, the result sections and the footer.
@Composable
private fun Results(
    payload: SearchPayload,
    filter: SearchFilter,
    onFilter: (SearchFilter) -> Unit,
    routes: List<TransferRouteCard>,
    onRoute: (Any) -> Unit,
) {
    // A hidden category becomes an empty list, so its section below is left out rather than drawn
    // with no cards.
    val destinations = if (filter.showsDestinations) payload.destinations else emptyList()
    val locations = if (filter.showsLocations) payload.locations else emptyList()
    // The filter narrows the raw product cards itself; this function only checks whether anything
    // is left.
    val products = filter.products(payload.cards)
    Column(Modifier.fillMaxSize().testTag("search.results")) {
        // The chip row is outside the vertical scroll, so it stays at the top while the results
        // scroll. It scrolls sideways when the chips are wider than the screen.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = BkCustomer.Spacing.page),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // There is one chip per enum entry, in declaration order. The chip equal to the
            // current filter is marked selected both on screen and in semantics.
            SearchFilter.entries.forEach { chip ->
                val label = stringResource(chip.title)
                BkFilterChip(
                    label, chip == filter, remember(onFilter, chip) { { onFilter(chip) } },
                    modifier = Modifier.testTag("search.filter.${chip.name.lowercase()}")
                        .semantics { selected = chip == filter },
                )
            }
        }
        // weight(1f) gives the list the height left below the chip row, so it scrolls inside the
        // bounds set by the outer fillMaxSize.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .padding(top = 12.dp, bottom = BkCustomer.Spacing.l),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The empty-state message is decided by the filter checking the whole payload, not by
            // the three lists above. It includes the query text.
            if (filter.isEmptyFor(payload)) {
                Text(
                    stringResource(R.string.search_filter_empty, payload.query),
                    Modifier.fillMaxWidth().padding(horizontal = BkCustomer.Spacing.page).padding(top = BkCustomer.Spacing.xl)
                        .testTag("search.filterEmpty"),
                    textAlign = TextAlign.Center,
                    style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                )
            }
            if (destinations.isNotEmpty()) {
                SearchSection(stringResource(R.string.search_destinations)) {
                    resultsDestinationRows(destinations, onRoute)
                }
            }
            if (locations.isNotEmpty()) {
                SearchSection(stringResource(R.string.search_locations)) {
                    resultsLocationRows(locations, routes, onRoute)
                }
            }
            if (products.isNotEmpty()) {
                SearchSection(stringResource(R.string.search_products)) {
                    resultsProductRows(products, onRoute)
                }
            }
            // The footer always ends the scrolled content, even when the empty-state message is
            // shown.
            BrowseFooter()
        }
    }
}

/*
 * Renders search results: destinations and transfer locations become CARD-style rows inside
 * SearchRowsCard, while products go to ProductGrid. Each click handler is held in remember, keyed
 * on onNavigate and the data it captures, and passes a route object to onNavigate.
 */
// Builders for the destination, location and product rows of the results list, and
// the helper that turns a product card into a route.

@Composable
private fun resultsDestinationRows(
    destinations: List<DestinationCard>,
    onNavigate: (Any) -> Unit,
) {
    SearchRowsCard(destinations) { destination ->
        val goTo = remember(onNavigate, destination) {
            { onNavigate(DestinationRoute(destination.slug)); Unit }
        }
        DestinationRow(destination = destination, style = SearchRowStyle.CARD, onClick = goTo)
    }
}

@Composable
private fun resultsLocationRows(
    locations: List<TransferLocationRef>,
    routes: List<TransferRouteCard>,
    onNavigate: (Any) -> Unit,
) {
    SearchRowsCard(locations) { location ->
        val route = SearchTransfers.route(location, routes)
        // The matched route is looked up on every composition and is part of the key, so if a
        // changed routes list gives a different match, the handler is rebuilt instead of
        // navigating with the old one.
        val goto = remember(onNavigate, location, route) {
            { onNavigate(SearchTransfers.destination(location, route)); Unit }
        }
        LocationRow(location = location, route = route, style = SearchRowStyle.CARD, onClick = goto)
    }
}

@Composable
private fun resultsProductRows(
    products: List<ProductCard>,
    onNavigate: (Any) -> Unit,
) {
    // One handler serves the whole grid because the clicked card arrives as its argument, so only
    // onNavigate needs to key it.
    val onCardClick = remember(onNavigate) { { card: ProductCard -> onNavigate(productRoute(card)) } }
    // Products are shown as a card grid, not as list rows.
    ProductGrid(cards = products, onOpen = onCardClick)
}

/** Builds the route for a product card from its `kind` and slug. */
private fun productRoute(card: ProductCard): ProductRoute =
    ProductRoute(kind = card.kind.wire, slug = card.slug)
