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
            onSubmit = {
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
                Idle(recent = model.recentQueries, onPick = onPick)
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
                        // SuggestionList; after onSubmit clears focus and hides the keyboard, the
                        // same payload shows as Results.
                        when {
                            // Grouped results take priority whenever any group has results.
                            grouped != null && SearchGroupLogic.hasResults(grouped, payload) -> GroupedResults(
                                payload = payload,
                                grouped = grouped,
                                onRoute = onRoute,
                                onTourItem = { item -> onTourItemPicked(departure, tourQuote, { departureOpen = it }, item) },
                            )
                            // Suggestion names come from the query and the home data in appState;
                            // picking one goes through onPick, so it runs like a typed query.
                            payload.isEmpty -> SearchEmptyView(
                                query = payload.query,
                                suggestions = SearchSuggestions.names(payload.query, graph.appState.home),
                                onSuggestion = onPick,
                                onAction = { onEmptyAction(uriHandler, graph, strings, payload) },
                            )
                            // While the field is focused and the keyboard is open, show compact suggestions.
                            searchFocused && imeVisible -> SuggestionList(payload, onRoute)
                            else -> Results(
                                payload = payload,
                                filter = model.filter,
                                onFilter = { model.filter = it },
                                transferRoutes = graph.appState.home?.transfers.orEmpty(),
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
    SignInEntry(open = signInOpen, context = SignInContext.Sheet, onDismiss = { signInOpen = false })

    // Departure picker sheet.
    if (departureOpen) {
        // The sheet shares the locator that was auto-started above; a new choice changes
        // departure, and the slug-keyed effect then syncs the view model.
        DepartureSheet(
            locator = nearbyLocator,
            onDismiss = { departureOpen = false },
        )
    }

    // It receives the same tourQuote flow that grouped tour items feed through onTourItemPicked,
    // plus the current departure's slug and name; its retry goes to the view model's retry.
    TourQuoteHost(tourQuote, departure?.slug, departure?.name, onRoute, onRetry = vm::retry)
}
