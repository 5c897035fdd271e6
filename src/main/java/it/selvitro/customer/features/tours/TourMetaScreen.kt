/*
 * Shows one destination's excursions, split into half-day and full-day sections. TourMetaScreen
 * gets a ToursViewModel scoped to the destination key and theme, and reloads it whenever the
 * departure slug or locale changes. It takes the matching TourMeta from the loaded state and, if
 * the theme still leaves any tours, narrows it to that theme. It then builds a LazyColumn of
 * departure band, filter chips, legend, guide link and sections. Filter chip taps go back to the
 * view model, which recomposes the screen with new sections. Request taps either open the
 * departure sheet or hand the tour to the shared quote flow.
 */
package it.selvitro.customer.features.tours

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Hiking
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.customer.R
import it.selvitro.customer.api.TourItem
import it.selvitro.customer.api.TourMeta
import it.selvitro.customer.app.ProductRoute
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkFilterChip
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.explore.RowsCard
import it.selvitro.customer.features.nearby.BandTone
import it.selvitro.customer.features.nearby.DepartureBand
import it.selvitro.customer.features.nearby.DepartureSheet
import it.selvitro.customer.features.nearby.DepartureWhereCard
import it.selvitro.customer.features.nearby.rememberNearbyLocator
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState

/**
 * Excursions of one destination, split by duration.
 *
 * Loads the grouped tours and renders a single [TourMeta]: title + "n excursions",
 * the half/full duration + price-sort filter chips, the From-departure legend and
 * an optional guide link, then the Half-day and Full-day sections.
 */
@Composable
fun TourMetaScreen(
    key: String,
    onRoute: (Any) -> Unit,
    onBack: () -> Unit,
    /**
     * Optional theme key, handed to the view model when it is created.
     */
    theme: String? = null,
) {
    // The app graph supplies the API, the current departure and the app locale used below.
    val graph = LocalAppGraph.current
    // The view model key joins the destination key and theme, so each pair gets its own instance.
    // setTheme runs only inside this factory, when the instance is first created, not on later
    // recompositions.
    val viewModel = viewModel(key = "tourmeta.$key.${theme.orEmpty()}") {
        ToursViewModel({ graph.api }).also { it.theme = theme }
    }
    // This is null when no departure is chosen. Request taps and the band/legend items branch on
    // that null.
    val departure = graph.departure.current
    val locale = graph.appState.locale
    val locator = rememberNearbyLocator()
    // Loading runs on first composition and again whenever the departure slug or locale changes,
    // so prices and availability follow the chosen departure.
    LaunchedEffect(departure?.slug, locale) { viewModel.load(departure?.slug, locale) }

    // rememberSaveable keeps the departure sheet open across configuration changes.
    var showDeparture by rememberSaveable { mutableStateOf(false) }
    StatusBarIcons(dark = false)
    // The quote flow is shared with TourQuoteHost at the bottom. Assigning flow.item is what hands
    // a tour to that host.
    val flow = rememberTourQuoteFlow()
    val strings = rememberStrings()

    // This is null until the state is Loaded, so it covers both the loading and the failed states.
    val value = (viewModel.state as? LoadState.Loaded)?.value
    val activeTheme = viewModel.activeTheme
    // A theme narrow only sticks when the theme keeps any tours; otherwise
    // the meta is left unchanged.
    val meta = value?.meta(key)?.let { base ->
        if (activeTheme == null) base else {
            // For example, with 5 tours of which 2 carry the theme key, meta becomes count 2 with
            // those 2 tours. If none carry it, the unnarrowed base is used.
            val narrowed = base.tours.filter { it.themes.contains(activeTheme.key) }
            if (narrowed.isEmpty()) base else base.copy(count = narrowed.size, tours = narrowed)
        }
    }
    // The subtitle prefers the loaded "from" short name and falls back to the departure name. It
    // stays null when neither exists.
    val screenSubtitle = value?.from?.short ?: departure?.name
    // Opening a tour always routes to its product page on the "tour" tab, keyed by the card slug.
    val onOpen: (TourItem) -> Unit = { item ->
        onRoute(ProductRoute(kind = "tour", slug = item.card.slug))
    }
    // With no departure set, a request first opens the departure sheet instead of starting a
    // quote.
    val onRequest: (TourItem) -> Unit = { item ->
        if (departure == null) showDeparture = true else flow.item = item
    }

    // The top bar stays fixed while only the Box below it changes with the load state.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .testTag("screen.tourmeta"),
    ) {
        // The title is empty while meta is still null, and the subtitle is omitted until meta
        // exists.
        MetaTopBar(
            title = meta?.name.orEmpty(),
            subtitle = meta?.let {
                // maxOf guards a server count lower than the list size. For example, count 7 with
                // 5 tours shows 7, and count 3 with 5 tours shows 5. After theme narrowing the two
                // are equal.
                strings.count(maxOf(it.count, it.tours.size), R.string.r3b_sub_one, R.string.r3b_sub)
            },
            onBack = onBack,
        )

        // weight(1f) gives the content all the height left under the top bar.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Branch order matters: failure wins over legacy, legacy over the spinner, and the
            // spinner shows only while value is null and the state is not Failed.
            when {
                viewModel.state is LoadState.Failed -> ErrorStateScreen(
                    error = (viewModel.state as LoadState.Failed).error,
                    onRetry = { viewModel.reload() },
                )
                // Legacy mode closes this screen.
                viewModel.legacy -> LaunchedEffect(Unit) { onBack() }
                // This branch is reached only before a Loaded state arrives and without failure.
                value == null -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = BkColor.azure,
                )
                // The data is loaded but holds no meta for this key, so a centred empty message
                // replaces the list.
                meta == null -> Text(
                    text = stringResource(R.string.tourgrp_empty),
                    modifier = Modifier.fillMaxWidth().padding(BkCustomer.Spacing.xl),
                    textAlign = TextAlign.Center,
                    style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                )
                else -> {
                    // Sections come from the possibly theme-narrowed tours, with the current
                    // duration filter and price sort applied.
                    val sections = TourLogic.sections(meta.tours, viewModel.duration, viewModel.byPrice)
                    // The chip counts are taken over every tour in meta, ignoring the duration
                    // filter, so the numbers stay the same while switching chips.
                    val halfCount = meta.tours.count { DurationFilter.HALF.matches(it) }
                    val fullCount = meta.tours.count { DurationFilter.FULL.matches(it) }
                    // The guide link, if any, is looked up from the meta key among the loaded
                    // guided tours.
                    val guide = TourLogic.guideFor(meta.key, value.guided)

                    // Every item has a stable key, so items that come and go (legend, guide,
                    // sections, empty) keep their state and position.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(top = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // The band shows the chosen departure and lets the user change it. Without
                        // a departure, a locator card asks for one instead.
                        item("band") {
                            if (departure != null) {
                                DepartureBand(
                                    label = stringResource(R.string.nearby_departure),
                                    name = departure.name,
                                    tone = BandTone.GREEN,
                                    onClick = { showDeparture = true },
                                )
                            } else {
                                DepartureWhereCard(
                                    locator = locator,
                                    onPickManually = { showDeparture = true },
                                )
                            }
                        }
                        // The chips scroll sideways because the theme, three duration and price
                        // chips can be wider than the screen.
                        item("chips") {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .horizontalScroll(rememberScrollState())
                                    .padding(horizontal = BkCustomer.Spacing.page),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Active theme pill leads, then the duration/price filters.
                                activeTheme?.let {
                                    // The theme chip's count is the narrowed list size. When the
                                    // theme matched nothing, meta was left whole, so it shows the
                                    // full size. Tapping it clears the theme.
                                    ThemeChip(
                                        theme = it.copy(count = meta.tours.size),
                                        selected = true,
                                        onClick = { viewModel.theme = null },
                                    )
                                }
                                // The All chip is selected only when the duration filter is
                                // exactly ALL.
                                BkFilterChip(
                                    label = stringResource(R.string.r3b_all),
                                    selected = viewModel.duration == DurationFilter.ALL,
                                    onClick = { viewModel.duration = DurationFilter.ALL },
                                    modifier = Modifier.testTag("tourmeta.chip.all"),
                                )
                                // The label joins the localized name, two spaces and the half-day
                                // count. The click passes the toggled duration to the view model.
                                BkFilterChip(
                                    label = stringResource(R.string.tourgrp_half_day) + "  " + halfCount,
                                    selected = viewModel.duration == DurationFilter.HALF,
                                    onClick = {
                                        viewModel.duration = viewModel.duration.toggled(DurationFilter.HALF)
                                    },
                                    modifier = Modifier.testTag("tourmeta.chip.half"),
                                )
                                BkFilterChip(
                                    label = stringResource(R.string.tourgrp_full_day) + "  " + fullCount,
                                    selected = viewModel.duration == DurationFilter.FULL,
                                    onClick = {
                                        viewModel.duration = viewModel.duration.toggled(DurationFilter.FULL)
                                    },
                                    modifier = Modifier.testTag("tourmeta.chip.full"),
                                )
                                // Price sort is an on/off flag and is independent of the duration
                                // chips.
                                BkFilterChip(
                                    label = stringResource(R.string.category_sort_price),
                                    selected = viewModel.byPrice,
                                    onClick = { viewModel.byPrice = !viewModel.byPrice },
                                    modifier = Modifier.testTag("tourmeta.chip.price"),
                                    leadingIcon = Icons.Outlined.Sell,
                                    trailingCheckmark = true,
                                )
                            }
                        }
                        // The legend explains departure-based labels, so it appears only once a
                        // departure exists. The fallback keeps fromName non-null.
                        if (departure != null) {
                            item("legend") { Legend(fromName = screenSubtitle ?: departure.name) }
                        }
                        // The guide link opens through the same product route as the tour rows.
                        if (guide != null) {
                            item("guide") { GuideLink(item = guide, onClick = { onOpen(guide) }) }
                        }
                        // A section is added only when it has rows, so an empty half-day group
                        // leaves no heading behind.
                        if (sections.half.isNotEmpty()) {
                            item("half") {
                                Section(
                                    title = stringResource(R.string.tourgrp_half_day),
                                    hint = stringResource(R.string.r3b_half_hint),
                                    items = sections.half,
                                    fromName = screenSubtitle,
                                    onOpen = onOpen,
                                    onRequest = onRequest,
                                )
                            }
                        }
                        if (sections.full.isNotEmpty()) {
                            item("full") {
                                // hoursRange yields a min/max pair or null. For example, (8, 8)
                                // uses the single-hours hint, (6, 9) uses the range hint, and null
                                // shows no hint.
                                val h = TourLogic.hoursRange(sections.full)
                                val hint = when {
                                    h == null -> null
                                    h.first == h.second -> stringResource(R.string.r3b_full_hint_single, h.first)
                                    else -> stringResource(R.string.r3b_full_hint, h.first, h.second)
                                }
                                Section(
                                    title = stringResource(R.string.tourgrp_full_day),
                                    hint = hint,
                                    items = sections.full,
                                    fromName = screenSubtitle,
                                    onOpen = onOpen,
                                    onRequest = onRequest,
                                )
                            }
                        }
                        // The no-overlap message shows only when the filters leave both sections
                        // empty while meta still exists.
                        if (sections.half.isEmpty() && sections.full.isEmpty()) {
                            item("empty") {
                                Text(
                                    text = stringResource(R.string.r3b_no_overlap),
                                    modifier = Modifier.fillMaxWidth().padding(18.dp),
                                    textAlign = TextAlign.Center,
                                    style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
                                )
                            }
                        }
                        // The trailing spacer takes the navigation bar inset so the last row can
                        // scroll above it.
                        item("inset") { Spacer(Modifier.navigationBarsPadding()) }
                    }
                }
            }
        }
    }

    // The sheet sits outside the Column, so it overlays the whole screen and closes by resetting
    // the saveable flag.
    if (showDeparture) {
        DepartureSheet(locator = locator, onDismiss = { showDeparture = false })
    }
    // The shared quote host is mounted in every load state.
    TourQuoteHost(
        flow = flow,
        fromSlug = departure?.slug,
        fromName = screenSubtitle,
        onRoute = onRoute,
        onPriced = { viewModel.reload() },
    )
}

/**
 * Back button + title + an optional muted "n excursions", padded below the
 * status bar.
 */
@Composable
private fun MetaTopBar(title: String, subtitle: String?, onBack: () -> Unit) {
    // The label is read here because stringResource is composable and cannot run inside the
    // semantics block.
    val backLabel = stringResource(R.string.common_back)
    // The bar is padded below the status bar inset, then by page and vertical spacing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = BkCustomer.Spacing.page, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Clip comes before clickable so the touch ripple stays circular. The content description
        // sits on this Box, so the icon inside passes null and is not announced twice.
        Box(
            modifier = Modifier
                .size(BkCustomer.Size.minTouch)
                .clip(CircleShape)
                .background(BkColor.card, CircleShape)
                .border(1.dp, BkColor.line, CircleShape)
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = backLabel }
                .testTag("topbar.back"),
            contentAlignment = Alignment.Center,
        ) {
            // The auto-mirrored arrow flips for right-to-left locales.
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = BkColor.ink,
            )
        }
        // The weighted column takes the width left beside the back button, so long titles wrap
        // there.
        Column(modifier = Modifier.weight(1f)) {
            // The title carries heading semantics so screen readers can jump to it.
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
                style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold),
            )
            // The muted count line is drawn only when a subtitle is given.
            subtitle?.let {
                Text(
                    text = it,
                    style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
                )
            }
        }
    }
}

/** Two-tone From-departure legend explaining the green and REQUEST labels. */
@Composable
private fun Legend(fromName: String) {
    // The legend is built from four spans: a green label, its explanation with the departure name,
    // an azure request label, and its explanation.
    Text(
        text = buildAnnotatedString {
            withStyle(SpanStyle(color = BkCustomer.Colors.okInk, fontWeight = FontWeight.SemiBold)) {
                append(stringResource(R.string.r3b_legend_green))
            }
            append(stringResource(R.string.r3b_legend_green_text, fromName))
            withStyle(SpanStyle(color = BkColor.azure, fontWeight = FontWeight.SemiBold)) {
                append(stringResource(R.string.quote_request))
            }
            append(stringResource(R.string.r3b_legend_request_text))
        },
        modifier = Modifier
            .padding(horizontal = BkCustomer.Spacing.page)
            .testTag("tourmeta.legend"),
        style = TextStyle(color = BkColor.muted, fontSize = 14.sp, lineHeight = 19.sp),
    )
}

/** Green "guide only" link with the guide tour's title and price. */
@Composable
private fun GuideLink(item: TourItem, onClick: () -> Unit) {
    // strings supplies the localized price and "from" formatting used below.
    val strings = rememberStrings()
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    // With a Fixed price, from = true wraps the money in the "from" string. Any other result falls
    // back to TourLogic.amount and shows nothing when that is null.
    val shown = TourLogic.priceShown(item, null)
    // Each non-empty price text starts with " · " so it follows the title directly.
    val priceText = when (shown) {
        is PriceShown.Fixed -> " · " + if (shown.from) {
            strings.get(R.string.tourgrp_from_price, TourLogic.money(shown.amount, strings))
        } else {
            TourLogic.money(shown.amount, strings)
        }
        else -> TourLogic.amount(item)?.let { " · ${TourLogic.money(it, strings)}" } ?: ""
    }
    // Modifier order matters: outer padding gives the side margin, then clip and background, then
    // the click area, then min height and inner padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page)
            .clip(shape)
            .background(BkColor.okBg, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .defaultMinSize(minHeight = 52.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag("tourmeta.guide"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            imageVector = Icons.Outlined.Hiking,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = BkCustomer.Colors.okInk,
        )
        // When priceText is empty, the last span is just " ›".
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = BkCustomer.Colors.okInk)) {
                    append(stringResource(R.string.r3b_guide_only))
                    append(" ")
                }
                withStyle(SpanStyle(color = BkColor.ink, fontWeight = FontWeight.SemiBold)) {
                    append(item.card.title)
                }
                withStyle(SpanStyle(color = BkCustomer.Colors.okInk)) {
                    append("$priceText ›")
                }
            },
            style = TextStyle(fontSize = 15.sp),
        )
    }
}

/**
 * Draws one duration section: a heading row of title and optional hint, then a card holding every
 * tour row, with dividers only between rows. Each row's open and request taps pass that row's item
 * to the screen's callbacks.
 */
@Composable
private fun Section(
    title: String,
    hint: String?,
    items: List<TourItem>,
    fromName: String?,
    onOpen: (TourItem) -> Unit,
    onRequest: (TourItem) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // mergeDescendants makes the title and hint read as a single heading.
        Row(
            modifier = Modifier
                .padding(horizontal = BkCustomer.Spacing.page)
                .semantics(mergeDescendants = true) { heading() },
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // alignByBaseline lines up the 20sp title and 15sp hint on a shared text baseline
            // rather than their tops.
            Text(
                text = title,
                modifier = Modifier.alignByBaseline(),
                style = TextStyle(color = BkColor.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold),
            )
            hint?.let {
                Text(
                    text = it,
                    modifier = Modifier.alignByBaseline(),
                    style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                )
            }
        }
        // The divider is skipped for index 0, so n rows get n - 1 dividers.
        RowsCard {
            items.forEachIndexed { index, item ->
                if (index > 0) RowDivider()
                // Each row gets its own lambdas that capture its item for the shared callbacks.
                TourItemRow(
                    item = item,
                    fromName = fromName,
                    onClick = { onOpen(item) },
                    onRequest = { onRequest(item) },
                )
            }
        }
    }
}
