/*
 * Builds the departure hub screen: it loads grouped offers for the current departure and locale
 * through a keyed view model and shows a spinner, an error screen or a lazy list that depends on
 * the load state. The list puts the departure band, theme chips, duration and price chips, any
 * theme note and theme boats ahead of the six offer groups that `toursContent` emits. The filter
 * state for those groups (duration, price sort, active theme) lives in the view model and is
 * passed into every `TourLogic` call. The departure sheet, the quote host and the sign-in entry
 * are composed after the column, so they sit on top of the page.
 */
package it.selvitro.customer.features.tours

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.customer.R
import it.selvitro.customer.api.TourItem
import it.selvitro.customer.api.ToursGrouped
import it.selvitro.customer.app.BoatRouteRoute
import it.selvitro.customer.app.ProductRoute
import it.selvitro.customer.app.TourMetaRoute
import it.selvitro.customer.app.localAppGraph
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkFilterChip
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry
import it.selvitro.customer.features.explore.CategoryFooter
import it.selvitro.customer.features.explore.CategoryTopBar
import it.selvitro.customer.features.explore.RowsCard
import it.selvitro.customer.features.boatroute.LinkRow
import it.selvitro.customer.features.nearby.BandTone
import it.selvitro.customer.features.nearby.DepartureBand
import it.selvitro.customer.features.nearby.DepartureSheet
import it.selvitro.customer.features.nearby.DepartureWhereCard
import it.selvitro.customer.features.nearby.rememberNearbyLocator
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState

// Number of driver-included meta rows shown before the "more" link.
private const val META_PREVIEW = 3

/**
 * The departure hub: gathers every departure-anchored offer in one place —
 * guided tours, driver-included metas, shared boats, activities, stopovers and
 * other departures — behind half/full-day and price chips. Grouping comes from
 * [ToursGrouped] and the filter logic from [TourLogic].
 *
 * When the view model reports `legacy`, the [legacy] screen renders instead.
 */
@Composable
fun ToursScreen(
    onRoute: (Any) -> Unit,
    onBack: () -> Unit,
    legacy: @Composable () -> Unit,
) {
    val graph = localAppGraph.current
    // The key "tours" makes every call return the same view model instance for that owner, and the
    // factory runs only when none exists yet. The api is handed over as a lambda, so it is read
    // only when the model invokes it.
    val model: ToursViewModel = viewModel(key = "tours") {
        ToursViewModel { graph.api }
    }
    // This can be null when no departure has been chosen. That case shows the where-card instead
    // of the band and sends tour taps to the departure sheet.
    val departure = graph.departure.current
    val locale = graph.appState.locale
    val locator = rememberNearbyLocator()

    // (Re)load on open, departure switch and language change.
    LaunchedEffect(departure?.slug, locale) { model.load(departure?.slug, locale) }
    // Keyed on `Unit`, so auto-start runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { locator.autoStart() }

    // Both effects above are declared before this early return, so loading and locator start still
    // run while the legacy screen is showing. Nothing below, including the sheets and the sign-in
    // entry, is composed in that case.
    if (model.legacy) { legacy(); return }

    StatusBarIcons(dark = false)
    // `rememberSaveable` keeps both sheet flags open or closed across configuration changes and
    // saved-state restoration.
    var showSignIn by rememberSaveable { mutableStateOf(false) }
    var showDeparture by rememberSaveable { mutableStateOf(false) }
    // `requestTour` writes the tapped item into this flow object, and `TourQuoteHost` further down
    // reads it.
    val quoteFlow = rememberTourQuoteFlow()
    // With no known departure the departure sheet opens first; otherwise the
    // quote flow opens for the tapped item.
    val requestTour: (TourItem) -> Unit = { item ->
        if (departure == null) showDeparture = true else quoteFlow.item = item
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .testTag("screen.tours"),
    ) {
        // The trailing lambda is the top bar's sign-in action, and it only raises the flag that
        // `SignInEntry` reads.
        CategoryTopBar(stringResource(R.string.tourgrp_title), onBack) { showSignIn = true }

        // `weight(1f)` lets the content box take whatever height is left below the top bar inside
        // the column.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            // Any state other than Failed or Loaded, such as idle or loading, falls through to the
            // centred spinner.
            when (val s = model.state) {
                is LoadState.Failed -> ErrorStateScreen(s.error, onRetry = { model.reload() })
                is LoadState.Loaded -> {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(top = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // This item is always emitted under a fixed key. Its content swaps between
                        // the band and the where-card when the departure becomes known or is
                        // cleared.
                        item(key = "band") {
                            if (departure != null) {
                                DepartureBand(
                                    label = stringResource(R.string.nearby_near_you),
                                    name = departure.name,
                                    tone = BandTone.GREEN,
                                    onClick = { showDeparture = true },
                                )
                            } else {
                                DepartureWhereCard(locator = locator, onPickManually = { showDeparture = true })
                            }
                        }
                        // The theme is read once so that the chips, the counts, the note, the
                        // boats and the groups all use the same value during this pass.
                        val activeTheme = model.activeTheme
                        // The theme chip row appears only when the server sent at least one theme.
                        if (s.value.themes.isNotEmpty()) {
                            item(key = "themes") {
                                ThemeChips(
                                    themes = s.value.themes,
                                    selected = activeTheme?.key,
                                    onSelect = { model.theme = it },
                                )
                            }
                        }
                        // With no active theme, `counts` is null and the chips show bare labels.
                        // With a theme, each chip gets the number of offers for that duration.
                        item(key = "chips") {
                            // Per-duration counts only while a theme is active.
                            val counts = activeTheme?.let { t ->
                                val g = s.value
                                // Both counts use the same grouped data and theme key. For
                                // example, 4 half-day and 7 full-day offers for a theme give the
                                // pair (4, 7).
                                val half = TourLogic.durationCount(g, DurationFilter.HALF, t.key)
                                val full = TourLogic.durationCount(g, DurationFilter.FULL, t.key)
                                half to full
                            }
                            // Tapping a duration chip stores whatever `toggled` returns for that
                            // chip. The price chip flips `byPrice`, and the list below re-filters
                            // on the next pass.
                            DurationChips(
                                duration = model.duration,
                                byPrice = model.byPrice,
                                counts = counts,
                                onDuration = { model.duration = model.duration.toggled(it) },
                                onPrice = { model.byPrice = !model.byPrice },
                            )
                        }
                        if (activeTheme != null) {
                            item(key = "themeNote") { ThemeNote(activeTheme) }
                        }
                        // `boats` returns null when no boats exist for the given theme key,
                        // including a null key, and then no section is added.
                        s.value.boats(activeTheme?.key)?.let { boats ->
                            item(key = "themeBoats") {
                                ThemeBoatsSection(boats) { card ->
                                    onRoute(BoatRouteRoute(card.departure.slug, card.destination))
                                }
                            }
                        }
                        // The group name comes first from the server's `from.short` and falls back
                        // to the local departure name. It is null only when both are missing.
                        toursContent(
                            data = s.value,
                            duration = model.duration,
                            byPrice = model.byPrice,
                            theme = activeTheme?.key,
                            fromName = s.value.from?.short ?: departure?.name,
                            onRoute = onRoute,
                            onRequest = requestTour,
                        )
                        // The footer and the tab-bar inset are always the last two items, so the
                        // final group scrolls clear of the tab bar.
                        item(key = "footer") { CategoryFooter() }
                        item(key = "inset") { Spacer(Modifier.height(BkCustomer.Spacing.tabBarInset)) }
                    }
                }
                else -> CircularProgressIndicator(
                    Modifier.align(Alignment.Center).testTag("tours.loading"),
                    color = BkColor.azure,
                )
            }
        }
    }

    // The sheet is composed outside the column, so it opens over the page in every load state and
    // closes by clearing the saved flag.
    if (showDeparture) {
        DepartureSheet(locator = locator, onDismiss = { showDeparture = false })
    }

    // Quote flow for the tapped item; reload once a request is saved.
    val dep = departure
    // This repeats the `fromName` fallback but reads the state with a safe cast, so it also works
    // while loading or after a failure, when it falls back to `dep?.name`.
    val tourCentreName = (model.state as? LoadState.Loaded)?.value?.from?.short ?: dep?.name
    // The host is always composed and reacts to `quoteFlow`. A saved request triggers
    // `model.reload`, which refetches the groups for the current filters.
    TourQuoteHost(
        flow = quoteFlow,
        fromSlug = dep?.slug,
        fromName = tourCentreName,
        onRoute = onRoute,
        onPriced = model::reload,
    )

    // Always composed, and the host shows or hides it from `showSignIn`.
    SignInEntry(showSignIn, SignInContext.Sheet, onDismiss = { showSignIn = false })
}

// ────────────────────────────────────────────────────────────── groups

@Composable
private fun DurationChips(
    duration: DurationFilter,
    byPrice: Boolean,
    counts: Pair<Int, Int>?,
    onDuration: (DurationFilter) -> Unit,
    onPrice: () -> Unit,
) {
    // Horizontal scrolling keeps all three chips on one line even when the translated labels are
    // wide.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = BkCustomer.Spacing.page),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Counts ride the chips whenever they are known.
        var half = stringResource(R.string.tourgrp_half_day)
        val full = stringResource(R.string.tourgrp_full_day)
        // When counts are known, two spaces and the half-day count are appended to the label, so
        // (4, 7) makes the half-day chip read its label, then "  4".
        counts?.let { (h, _) -> half = "$half  $h" }
        BkFilterChip(half, duration == DurationFilter.HALF, { onDuration(DurationFilter.HALF) }, Modifier.testTag("tours.chip.half"))
        // The full-day label follows the same rule through an expression rather than a
        // reassignment. With (4, 7) it ends in "  7", and with no counts it is the plain resource
        // string.
        val fullLabel = counts?.let { (_, f) -> "$full  $f" } ?: full
        BkFilterChip(fullLabel, duration == DurationFilter.FULL, { onDuration(DurationFilter.FULL) }, Modifier.testTag("tours.chip.full"))
        // The price chip is selected when `byPrice` is true, and the tap hands control to
        // `onPrice` without a filter argument. It also carries the Sell icon.
        BkFilterChip(
            stringResource(R.string.category_sort_price),
            byPrice,
            onPrice,
            Modifier.testTag("tours.chip.price"),
            Icons.Outlined.Sell,
            null,
            true,
        )
    }
}

/**
 * Works out all six filtered groups once, from the same duration, price and theme inputs. It then
 * adds one keyed item for each non-empty group in a fixed order, and finally an empty message if
 * all six came out empty.
 */
private fun LazyListScope.toursContent(
    data: ToursGrouped,
    duration: DurationFilter,
    byPrice: Boolean,
    theme: String?,
    fromName: String?,
    onRoute: (Any) -> Unit,
    onRequest: (TourItem) -> Unit,
) {
    // Every offer row, whatever its group, opens the product screen with type "tour" and the
    // card's slug.
    fun openTour(item: TourItem) =
        onRoute(ProductRoute("tour", item.card.slug))

    val tours = TourLogic.filter(data.guided, duration, byPrice, theme)
    // Driver metas and other-departure metas go through `metaViews` instead of `filter`, which
    // yields views that carry a `meta` and a `count`.
    val metas = TourLogic.metaViews(data.driver.metas, duration, byPrice, theme)
    val boats = TourLogic.filter(data.sharedBoats, duration, byPrice, theme)
    val activities = TourLogic.filter(data.activities, duration, byPrice, theme)
    val stopovers = TourLogic.filter(data.driver.stopovers, duration, byPrice, theme)
    val elsewhere = TourLogic.metaViews(data.driver.elsewhere, duration, byPrice, theme)
    // Only a non-ALL duration or an active theme counts as filtered here. Sorting by price alone
    // leaves `filtered` false.
    val filtered = duration != DurationFilter.ALL || theme != null

    // 1 · GUIDED
    if (tours.isNotEmpty()) {
        item(key = "guided") {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                GroupHeader(
                    GroupIcon.GUIDED,
                    stringResource(R.string.tourgrp_guided_title),
                    stringResource(R.string.tourgrp_guided_sub),
                    tours.size,
                )
                // A divider is drawn before every row except the first, so n rows get n − 1
                // dividers. The same pattern repeats in each group below.
                RowsCard {
                    tours.forEachIndexed { i, t ->
                        if (i > 0) RowDivider()
                        TourItemRow(
                            item = t,
                            fromName = fromName,
                            onClick = { openTour(t) },
                            onRequest = { onRequest(t) },
                        )
                    }
                }
            }
        }
    }

    // 2 · DRIVER-INCLUDED META BLOCKS — first META_PREVIEW rows, then a "more" link.
    if (metas.isNotEmpty()) {
        item(key = "driver") {
            // The expanded state is saved inside this keyed item, so it survives scrolling the
            // item off screen and back.
            var showAll by rememberSaveable { mutableStateOf(false) }
            val shown = if (showAll) metas else metas.take(META_PREVIEW)
            // Unfiltered: the larger of the server total and the summed counts;
            // filtered: the summed counts only.
            val total = if (!filtered) maxOf(data.driver.total, metas.sumOf { it.count }) else metas.sumOf { it.count }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // With a known `from` the title is formatted with its short name, and without one
                // the plain title is used. The subtitle switches on the same null check.
                GroupHeader(
                    GroupIcon.DRIVER,
                    data.from?.short?.let { stringResource(R.string.tourgrp_driver_title, it) }
                        ?: stringResource(R.string.tourgrp_driver_title_plain),
                    stringResource(if (data.from != null) R.string.tourgrp_driver_sub else R.string.tourgrp_driver_sub_search),
                    total,
                )
                RowsCard(Modifier.testTag("tours.metas")) {
                    shown.forEachIndexed { i, v ->
                        if (i > 0) RowDivider()
                        // Each row's badge uses `metaCount` for the current duration and theme,
                        // and the tap passes the active theme on to the meta route.
                        MetaRow(v, TourLogic.metaCount(v, duration, theme)) {
                            onRoute(TourMetaRoute(v.meta.key, theme))
                        }
                    }
                    // The link appears only while collapsed and when more than three metas exist.
                    // For example, 5 metas show 3 rows plus a link built from the remaining 2
                    // metas, and tapping it shows all 5.
                    if (!showAll && metas.size > META_PREVIEW) {
                        RowDivider()
                        LinkRow(
                            TourLogic.moreMetas(metas.drop(META_PREVIEW).map { it.meta }, rememberStrings()),
                            "tours.metas.more",
                        ) { showAll = true }
                    }
                }
            }
        }
    }

    // 3 · SHARED BOATS
    if (boats.isNotEmpty()) {
        // This group has the same layout as guided tours, but the header count is the number of
        // shared-boat items left after filtering.
        item(key = "shared") {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                GroupHeader(
                    GroupIcon.BOAT,
                    stringResource(R.string.tourgrp_shared_title),
                    stringResource(R.string.tourgrp_shared_sub),
                    boats.size,
                )
                RowsCard {
                    boats.forEachIndexed { i, b ->
                        if (i > 0) RowDivider()
                        TourItemRow(
                            item = b,
                            fromName = fromName,
                            onClick = { openTour(b) },
                            onRequest = { onRequest(b) },
                        )
                    }
                }
            }
        }
    }

    // 4 · ACTIVITIES
    if (activities.isNotEmpty()) {
        item(key = "activities") {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Activities reuse the guided icon and pass a null subtitle, so the header shows
                // only the title and count.
                GroupHeader(
                    GroupIcon.GUIDED,
                    stringResource(R.string.tourgrp_activities_title),
                    null,
                    activities.size,
                )
                RowsCard {
                    activities.forEachIndexed { i, a ->
                        if (i > 0) RowDivider()
                        TourItemRow(
                            item = a,
                            fromName = fromName,
                            onClick = { openTour(a) },
                            onRequest = { onRequest(a) },
                        )
                    }
                }
            }
        }
    }

    // 5 · STOPOVERS — collapsed by default
    if (stopovers.isNotEmpty()) {
        item(key = "stopovers") {
            // Starts collapsed, and the header row toggles it. The rows are composed only while it
            // is open.
            var open by rememberSaveable { mutableStateOf(false) }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The count shown here is the number of stopover items, whether the group is open
                // or closed.
                ClosedRow(
                    title = stringResource(R.string.tourgrp_stopovers_title),
                    count = stopovers.size,
                    expanded = open,
                    tag = "tours.stopovers",
                ) { open = !open }
                if (open) {
                    RowsCard {
                        stopovers.forEachIndexed { i, s ->
                            if (i > 0) RowDivider()
                            TourItemRow(
                                item = s,
                                fromName = fromName,
                                onClick = { openTour(s) },
                                onRequest = { onRequest(s) },
                            )
                        }
                    }
                }
            }
        }
    }

    // 6 · OTHER DEPARTURES — collapsed by default
    if (elsewhere.isNotEmpty()) {
        item(key = "elsewhere") {
            var open by rememberSaveable { mutableStateOf(false) }
            // Unlike stopovers, this header counts offers, not rows: three metas with counts 2, 5
            // and 1 show 8.
            val totalOffers = elsewhere.sumOf { it.count }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ClosedRow(
                    title = stringResource(R.string.tourgrp_elsewhere_title),
                    count = totalOffers,
                    expanded = open,
                    tag = "tours.elsewhere",
                ) { open = !open }
                if (open) {
                    RowsCard {
                        elsewhere.forEachIndexed { i, v ->
                            if (i > 0) RowDivider()
                            // The row count is recomputed for the current duration and theme, the
                            // same way as in the driver group.
                            val count = TourLogic.metaCount(v, duration, theme)
                            MetaRow(v, count) {
                                onRoute(TourMetaRoute(v.meta.key, theme))
                            }
                        }
                    }
                }
            }
        }
    }

    // The band, theme chips and theme boats lie outside this function, so this message can appear
    // under a theme-boats section when every one of the six groups filters to empty.
    if (tours.isEmpty() && metas.isEmpty() && boats.isEmpty() && activities.isEmpty() && stopovers.isEmpty() && elsewhere.isEmpty()) {
        item(key = "empty") {
            Text(
                stringResource(R.string.tourgrp_empty_filtered),
                style = BkCustomer.Type.body,
                color = BkColor.navy60,
                modifier = Modifier.padding(vertical = 24.dp),
            )
        }
    }
}
