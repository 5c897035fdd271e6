/*
 * Builds one explore category screen, whose ViewModel is keyed per category and loads the base
 * catalogue and, for rental categories, a rental catalogue for a port. The active departure from
 * graph.departure, or for rentals the last Near Me place, decides which slugs are passed to the
 * loads, and a LaunchedEffect keyed on locale and those slugs reloads whenever they change. The
 * body then picks exactly one content branch: rental list, rental spinner, base error, base
 * spinner, empty state or product list. Two saveable flags open the sign-in sheet and the
 * departure sheet, and the departure sheet shares the same locator the screen auto-starts on
 * entry.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.customer.R
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry
import it.selvitro.customer.features.nearby.BandTone
import it.selvitro.customer.features.nearby.DepartureBand
import it.selvitro.customer.features.nearby.DepartureSheet
import it.selvitro.customer.features.nearby.rememberNearbyLocator
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.RentalsNearPayload
import it.selvitro.customer.app.BoatRouteRoute
import it.selvitro.customer.app.CategoryRoute
import it.selvitro.customer.app.Departure
import it.selvitro.customer.app.ProductRoute
import it.selvitro.customer.features.nearby.DepartureWhereCard
import it.selvitro.customer.features.nearby.NearbyLocator
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp
import it.selvitro.customer.api.NearPort
import it.selvitro.customer.design.BkSignInPill
import kotlin.comparisons.maxOf
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Anchor
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Water
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import it.selvitro.customer.api.BoatRouteSummary
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.selected
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.format.Money
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Sell
import it.selvitro.customer.design.BkFilterChip
import it.selvitro.customer.design.BkCustomerBrand
import it.selvitro.customer.design.BrandLayout
import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

private const val MIN_TITLE_SCALE = 0.65f

/**
 * Compared with a strict greater-than below, so a width of exactly 600dp still gets one column.
 */
private val TwoColumnsFrom = 600.dp

/** Max width della card percorso. */
private val RouteCardMaxWidth = 240.dp

/**
 * initialPort reaches only the ViewModel constructor, so it matters only when the ViewModel for
 * this category is first created.
 */
@Composable
fun CategoryScreen(
    category: ExploreCategory,
    onRoute: (Any) -> Unit,
    onBack: () -> Unit,
    /** Slug del porto iniziale (opzionale). */
    initialPort: String? = null,
) {
    val graph = LocalAppGraph.current
    val locale = graph.appState.locale
    // The key holds the category name, so each category gets its own instance. The factory runs
    // only when no instance exists for that key, so a later different initialPort does not reach
    // an existing one.
    val vm: CategoryViewModel = viewModel(
        key = "category.${category.name}",
        factory = viewModelFactory {
            initializer { CategoryViewModel(graph, category, initialPort) }
        },
    )
    val model = vm.model

    // Tours: le card si calcolano sulla partenza scelta; al cambio partenza si ricarica.
    val isTours = category == ExploreCategory.BOAT_TOURS
    // Noleggio: catalogo per porto. Si usa la partenza scelta; se manca, l'ultimo porto Near Me.
    val isRentals = category.rentalKind != null
    // Partenza attiva: solo in catalogo tours/rentals.
    val departure = if (isTours || isRentals) graph.departure.current else null
    // Noleggi senza partenza attiva: ultimo porto Near Me.
    val rentalNearMe = if (isRentals && departure == null) graph.departure.lastPlace else null
    // Prefers the active departure and falls back to Near Me: departure "a" with lastPlace "b"
    // gives "a", and no departure gives "b". For tours this equals the departure slug, and for
    // other categories it is null.
    val rentalPortSlug = departure?.slug ?: rentalNearMe?.slug
    val locator = rememberNearbyLocator()
    // Sheet "dove partire". rememberSaveable: sopravvive alla rotazione.
    var showNearby by rememberSaveable { mutableStateOf(false) }
    // Sheet di accesso, aperto dal CTA nell'header. rememberSaveable: sopravvive alla rotazione.
    var showSignIn by rememberSaveable { mutableStateOf(false) }
    // Restarts when locale or either slug changes. Keeping rentalPortSlug in the keys means a new
    // Near Me place reloads rentals even while departure stays null.
    LaunchedEffect(locale, departure?.slug, rentalPortSlug) {
        vm.load(locale, near = departure?.slug)
        // Noleggi: catalogo per porto (partenza attiva oppure ultimo porto Near Me).
        if (isRentals) vm.loadRentals(locale, rentalPortSlug)
    }
    // Localizzazione automatica all'ingresso: noleggi e tour.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per entry into composition. Rentals are tested first,
        // and a category that is neither rentals nor tours starts nothing.
        when {
            isRentals -> locator.autoStartRentals()
            isTours -> locator.autoStart()
        }
    }

    // Noleggi: il payload si mostra solo se non vuoto; altrimenti si cade sul catalogo base.
    val rentalsPayload = (vm.rentals as? LoadState.Loaded)?.value?.takeIf { isRentals && it.items.isNotEmpty() }
    // Idle counts as loading, so before the first loadRentals completes the base catalogue is not
    // shown, which avoids a flash of it.
    val rentalsLoading = isRentals && (vm.rentals is LoadState.Loading || vm.rentals is LoadState.Idle)

    StatusBarIcons(dark = false)

    // A11y: etichetta dello spinner di caricamento.
    val loadingDesc = stringResource(R.string.common_loading)
    // Tries the port name from the model's near data first, then derives it from the slug using
    // the ViewModel home, or the app home when that is null.
    val portName: (String) -> String = { slug -> model.nearPortName(slug) ?: BoatCategoryModel.portName(slug, vm.home ?: graph.appState.home) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BkColor.Screen)
            .testTag("screen.category"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CategoryTopBar(
            title = stringResource(category.title),
            onBack = onBack,
            // CTA di accesso nell'header.
            onSignIn = { showSignIn = true },
        )

        // Tour con partenza: banda "vicino a te"; il tap apre lo sheet "dove partire".
        if (isTours && departure != null) {
            // Shown only for tours with an active departure. Tapping it opens the same departure
            // sheet as the rental cards.
            DepartureBand(
                label = stringResource(R.string.nearby_near_you),
                name = departure.name,
                tone = BandTone.GREEN,
                onClick = { showNearby = true },
                modifier = Modifier.padding(bottom = BkCustomer.Spacing.S),
            )
        }

        // Noleggi: card "dove partire" (partenza attiva oppure ultimo porto Near Me).
        if (isRentals && (rentalsPayload != null || rentalsLoading)) {
            // Uses the departure name when there is one, otherwise the Near Me name. lastSearched
            // is true only when the name comes from the Near Me fallback.
            val rentalDeparture = departure?.name ?: rentalNearMe?.name
            // Without any known port name, nothing shows while loading, and the invite appears
            // only once a non-empty payload has arrived.
            if (rentalDeparture != null) {
                RentalWhereCard(
                    placeName = rentalDeparture,
                    onChange = { showNearby = true },
                    lastSearched = departure == null,
                    modifier = Modifier.padding(bottom = BkCustomer.Spacing.S),
                )
            } else if (rentalsPayload != null) {
                // Nessun porto noto: invito a scegliere dove partire.
                RentalChooseInvite(onChoose = { showNearby = true })
            }
        }

        // Chip: filtro noleggi se c'è il payload, altrimenti ordinamento del catalogo.
        if (rentalsPayload != null) {
            val liveRentalsPayload = rentalsPayload
            // hasNear tells the chips whether the payload carries near data, so the filter can
            // offer that option only when it exists.
            RentalChips(
                payload = liveRentalsPayload,
                hasNear = liveRentalsPayload.near != null,
                filter = vm.rentalFilter,
                onSelect = { vm.rentalFilter = it },
            )
        } else if (!rentalsLoading) {
            // Sort chips
            SortChips(sort = vm.sort, onSort = { vm.sort = it }) {
                // Sort chips appear for non-rental categories, and for rental categories whose
                // payload is loaded but empty, which then fall back to the base catalogue.
                HeaderPortChip(model, departure, portName, vm)
            }
        }

        // weight(1f) gives this box all the height left below the top bar, band and chips.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            val baseState = model.baseState
            val sorted = vm.sorted
            // Order matters because the first matching case wins. A rental payload hides base
            // errors, and an empty rental payload falls through to the base catalogue cases.
            when {
                // Noleggi: lista dei porti.
                rentalsPayload != null -> LazyColumn(
                    modifier = Modifier.fillMaxSize().testTag("rentals.list"),
                    contentPadding = PaddingValues(top = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.M),
                ) {
                    rentalItems(rentalsPayload, vm, onRoute)
                }

                // Noleggi in caricamento: niente flash del catalogo base.
                rentalsLoading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center)
                        .semantics(mergeDescendants = false) { contentDescription = loadingDesc }
                        .testTag("category.loading"), color = BkColor.Azure,
                )

                // Retry forces only the base load and passes no departureSlug, and it does not
                // reload rentals.
                baseState is LoadState.Failed -> ErrorStateScreen(
                    error = baseState.error,
                    onRetry = { vm.load(locale, force = true) },
                )

                // Checked after the failure case, so a failed base state shows the error even if
                // loading is also set.
                model.loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center)
                        .semantics(mergeDescendants = false) { contentDescription = loadingDesc }
                        .testTag("category.loading"), color = BkColor.Azure,
                )

                // With a boats error the empty state is skipped, and the list branch renders
                // instead.
                sorted.isEmpty() && model.boatsError == null -> EmptyCategory(category, Modifier.align(Alignment.Center))

                else -> BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                    // Da 600dp in su: 2 colonne (solo barche).
                    val columns = if (model.showsBoats && maxWidth > TwoColumnsFrom) 2 else 1
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(top = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.M),
                    ) {
                        // The column count is computed above, and product taps go through
                        // onProductClick with the model. The sheet opener is passed in so list
                        // content can show the departure sheet.
                        categoryItems(model, isTours, departure, sorted, portName, columns, { onRoute(ProductRoute(it, model)) }, onRoute, locator, { showNearby = true }, vm)
                    }
                }
            }
        }
    }

    // Sheet di accesso.
    SignInEntry(visible = showSignIn, context = SignInContext.Sheet, onDismiss = { showSignIn = false })

    // Sheet "dove partire".
    if (showNearby) {
        // Composed only while the flag is true, and dismissing clears it. SignInEntry, by
        // contrast, stays composed and receives its flag as visible.
        DepartureSheet(locator = locator, onDismiss = { showNearby = false })
    }
}

/*
 * Builds the list content for a category screen: a header port chip, plus two LazyListScope
 * builders, one for rental listings and one for boat or product categories. Data comes in from
 * BoatCategoryModel, RentalsNearPayload and CategoryViewModel. User actions go back out through
 * onOpen and onNavigate callbacks or view-model calls such as selectPort and retryBoats. Both
 * builders end with items keyed "footer" and "inset", and Compose lazy lists reject duplicate
 * keys, so only one builder can feed a given list.
 */
/**
 * The header's port chip, shown only for boat categories that have departures,
 * no nearby port list and a known departure.
 */
@Composable
private fun HeaderPortChip(
    model: BoatCategoryModel,
    departure: Departure?,
    keyOf: (String) -> String,
    viewModel: CategoryViewModel,
) {
    // A non-null ports list means categoryItems shows NearPortsRow for choosing a port, so the
    // chip stays hidden. An empty ports list hides both the chip and the row.
    if (model.showsBoats && model.departures.isNotEmpty() && model.ports == null && departure != null) {
        PortChip(model.port, model.departures, keyOf, viewModel::selectPort)
    }
}

/**
 * Rental sections come from the payload filtered by the view model's rentalFilter. hasNear tells
 * them whether near data arrived at all, as opposed to arriving empty. Picking a rental opens a
 * ProductRoute built from its kind's wire value and slug, with no port.
 */
private fun LazyListScope.rentalItems(
    payload: RentalsNearPayload,
    model: CategoryViewModel,
    onOpen: (ProductRoute) -> Unit,
) {
    rentalSections(
        sections = RentalNearList.sections(payload, model.rentalFilter),
        hasNear = payload.near != null,
        onOpen = { onOpen(ProductRoute(it.kind.wire, it.slug)) },
    )
    item(key = "footer") { BrowseFooter(Modifier, true) }
    // The inset comes last so the final rows can scroll clear of the navigation bar.
    item(key = "inset") { Spacer(Modifier.navigationBarsPadding()) }
}

/**
 * Builds the route for a tapped card. A port is attached only for boat categories, so other
 * products open with a null port even when model.port is set.
 */
private fun ProductRoute(
    product: ProductCard,
    model: BoatCategoryModel,
): ProductRoute = ProductRoute(
    kind = product.kind.wire,
    slug = product.slug,
    departure = if (model.showsBoats) model.port else null,
)

/**
 * Items are added in display order: tours link, where-card, boats error, ports row, routes row,
 * cards, footer, inset. Empty or null sources simply skip their item.
 */
private fun LazyListScope.categoryItems(
    model: BoatCategoryModel,
    showDepartureCard: Boolean,
    departure: Departure?,
    cards: List<ProductCard>,
    keyOf: (String) -> String,
    columns: Int,
    onOpen: (ProductCard) -> Unit,
    onNavigate: (Any) -> Unit,
    locator: NearbyLocator,
    pendingDeparture: () -> Unit,
    viewModel: CategoryViewModel,
) {
    if (model.showsBoats) {
        item(key = "tours-link") {
            ToursLink { onNavigate(CategoryRoute("EXPERIENCES")) }
        }
    }
    // The where-card asks for a location until a departure is known.
    if (showDepartureCard && departure == null) {
        // Picking manually only calls the caller's pendingDeparture; the caller decides what
        // follows.
        item(key = "where") {
            DepartureWhereCard(
                locator = locator,
                onPickManually = pendingDeparture,
            )
        }
    }
    if (model.boatsError != null) {
        item(key = "boats-error") {
            // The retry lambda is remembered per view model, so it stays the same object across
            // recompositions.
            BoatsBanner(onRetry = remember(viewModel) { { viewModel.retryBoats() } })
        }
    }
    model.ports?.takeIf { it.isNotEmpty() }?.let { near ->
        item(key = "ports") {
            NearPortsRow(near, model.port) { key -> viewModel.selectPort(key) }
        }
    }
    model.visibleRoutes?.let { routes ->
        item(key = "routes") {
            // keyOf turns the departure key into the name shown above the routes.
            val name = keyOf(routes.departure)
            // A route's own departure slug is used when present; otherwise the origin is the row's
            // departure key.
            RoutesRow(routes, name) { route ->
                onNavigate(
                    BoatRouteRoute(
                        departure = route.departure?.slug ?: routes.departure,
                        destination = route.destinationSlug,
                    ),
                )
            }
        }
    }
    // With no cards, the footer and inset still appear.
    if (cards.isNotEmpty()) {
        if (model.showsBoats) {
            // Boat cards are listed under the port's display name.
            boatItems(cards, model.port?.let(keyOf), columns, onOpen)
        } else {
            item(key = "grid") { ProductGrid(cards, onOpen) }
        }
    }
    item(key = "footer") { BrowseFooter(Modifier, true) }
    item(key = "inset") { Spacer(Modifier.navigationBarsPadding()) }
}

/*
 * Draws a category top bar with a back button at the start, the title beside it, a brand lockup
 * centred when room allows, and a sign-in pill at the end. The back button, pill and brand are
 * measured first at their natural sizes. Then the title's unwrapped width decides whether the
 * brand is shown. If it is, the title stays on one line and its font shrinks to fit before the
 * brand; if not, the title wraps in the space between the back button and the pill. Placement uses
 * these measurements directly, and the port helper only forwards a port's slug to its callback.
 */
// This file holds part of the explore category screen: a port click helper and the category top bar.
private fun nearPortsRowPortClick(onClick: (String) -> Unit, port: NearPort) =
    onClick(port.slug)

@Composable
fun CategoryTopBar(title: String, onBack: () -> Unit, onSignIn: () -> Unit) {
    val backDesc = stringResource(R.string.common_back)
    val measurer = androidx.compose.ui.text.rememberTextMeasurer()
    val titleStyle = androidx.compose.ui.text.TextStyle(
        color = BkColor.Ink,
        fontSize = 20.sp,
        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
    )
    SubcomposeLayout(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = BkCustomer.Spacing.page)
            .defaultMinSize(minHeight = 56.dp)
            .testTag("category.bar")
    ) { constraints ->
        val width = constraints.maxWidth
        // Clearing the minimums lets each child measure at its own size instead of being stretched
        // to the bar's 56dp minimum height.
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val gapPx = 8.dp.roundToPx()
        val back = subcompose("back") {
            Box(
                modifier = Modifier
                    .size(BkCustomer.Size.minTouch)
                    .clickable(
                        role = androidx.compose.ui.semantics.Role.Button,
                        onClick = onBack
                    )
                    .semantics { contentDescription = backDesc }
                    .testTag("topbar.back"),
                contentAlignment = Alignment.CenterStart
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    null,
                    Modifier.size(24.dp),
                    tint = BkColor.Ink
                )
            }
        }.first().measure(looseConstraints)
        val pill = subcompose("pill") {
            // The Box keeps one measurable here when the pill hides itself (signed in).
            Box { BkSignInPill(onClick = onSignIn) }
        }.first().measure(looseConstraints)
        val brand = subcompose("brand") {
            BkCustomerBrand(layout = BrandLayout.Stacked, size = 30.dp)
        }.first().measure(looseConstraints)
        // Measures the title once at full font size on a single line, which gives its natural
        // width before the Text itself is composed.
        val titleW = measurer.measure(AnnotatedString(title), titleStyle, softWrap = false, maxLines = 1).size.width
        val center = width / 2
        // This is the room the title has before the brand, after the back button and one gap. For
        // example, width 400, brand 100, back 48 and gap 8 give 200 - 50 - 48 - 8 = 94.
        val brandStart = center - brand.width / 2 - back.width - gapPx
        // The brand is shown only if its right edge clears the pill plus a gap, and the title,
        // shrunk to 65%, fits before it. Continuing the example with pill 80 and title 120: 250 <=
        // 312 and 78 <= 94, so the brand fits.
        val brandFits = center + brand.width / 2 <= width - pill.width - gapPx && titleW * 0.65f <= brandStart
        // Here 94 / 120 gives a scale of about 0.78 for the font. The coercion keeps an empty
        // title from dividing by zero, and the min keeps short titles at full size.
        val fitScale = if (brandFits) min(1f, brandStart.toFloat() / titleW.coerceAtLeast(1)) else 1f
        // Without the brand, the title gets the full span between the back button and the pill,
        // less two gaps, clamped at zero.
        val titleMaxWidth = if (brandFits) brandStart else (width - back.width - pill.width - gapPx * 2).coerceAtLeast(0)
        val titleP = subcompose("title") {
            Text(
                title,
                modifier = Modifier.semantics { heading() },
                style = titleStyle.copy(fontSize = titleStyle.fontSize * fitScale),
                softWrap = !brandFits,
                maxLines = if (brandFits) 1 else Int.MAX_VALUE
            )
        }.first().measure(Constraints(maxWidth = titleMaxWidth))
        // A hidden brand adds nothing to the height, so it cannot make the bar taller.
        val height = maxOf(constraints.minHeight, back.height, pill.height, titleP.height, if (brandFits) brand.height else 0)
        layout(width, height) {
            back.placeRelative(0, (height - back.height) / 2)
            // The title starts right after the back slot. The gap is kept only at its far end
            // through titleMaxWidth.
            titleP.placeRelative(back.width, (height - titleP.height) / 2)
            // The brand is centred on the full width, the same centre the fit test used.
            // placeRelative mirrors all positions in right-to-left layouts.
            if (brandFits) brand.placeRelative((width - brand.width) / 2, (height - brand.height) / 2)
            pill.placeRelative(width - pill.width, (height - pill.height) / 2)
        }
    }
}

/*
 * Renders three pieces of the category screen's explore UI: a horizontally scrolling row of filter
 * and sort chips with a sort dropdown, an error banner with a retry button for when boats fail to
 * load, and a full-width tappable link. None of the composables holds data of its own beyond the
 * dropdown's open flag; every tap is passed up through the callback parameters, so the caller owns
 * the filters, the sort and the retry logic. The chips and the dropdown in SortChips share one
 * remembered Boolean, which is changed only through setSortExpanded.
 */
// This file shows part of the CategoryScreen declarations: the sort chips,
// the boats load error banner and the tours link.
private fun setSortExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** The quick filters [SortChips] offers beside the sort, each labelled by a string resource. */
private enum class AirFilter(@StringRes val title: Int) {
    WATER(R.string.category_filter_water),
    CHARTER(R.string.category_filter_charter),
}

@Composable
private fun AirFilter.label(): String = stringResource(title)

@Composable
private fun CategorySort.label(): String = stringResource(title)

/** A [BkFilterChip] with an optional leading icon, highlighted while [active]. */
@Composable
private fun FilterChip(icon: ImageVector?, label: String, active: Boolean, onClick: () -> Unit, testTag: String) =
    BkFilterChip(label, selected = active, onClick = onClick, modifier = Modifier.testTag(testTag), leadingIcon = icon)

// ── Sort chips (filter chips + sort dropdown) ────────────────────────────────

@Composable
private fun SortChips(
    active: Set<AirFilter>,
    count: Int,
    sort: CategorySort,
    activeCityName: String?,
    onFilterToggle: (AirFilter) -> Unit,
    onFilters: () -> Unit,
    onSort: (CategorySort) -> Unit,
) {
    // Local to this SortChips call and remembered across recompositions, so the dropdown starts
    // closed and stays open until a dismiss or an item click resets it.
    val sortExpanded = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = BkCustomer.Spacing.page),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            item {
                // With count 3 the label is the filters string, then ": ", then the formatted
                // number. With count 0 or below it is the plain string and the chip is not active.
                FilterChip(
                    icon = Icons.Outlined.Tune,
                    label = if (count > 0)
                        stringResource(R.string.boats_chip_filters) +
                            ": " + stringResource(R.string.common_number, count)
                    else
                        stringResource(R.string.boats_chip_filters),
                    active = count > 0,
                    onClick = onFilters,
                    testTag = "category.air.filters",
                )
            }
            item {
                // Falls back to the generic location string when no city is set. Its click is the
                // only place in this code that sets sortExpanded to true, so this chip is what
                // opens the dropdown below.
                FilterChip(
                    icon = Icons.Outlined.LocationOn,
                    label = activeCityName ?: stringResource(R.string.common_location),
                    active = false,
                    onClick = { setSortExpanded(sortExpanded, true); Unit },
                    testTag = "category.air.city",
                )
            }
            item {
                // Toggles rather than choosing: from PRICE a tap sends POPULAR, and from any other
                // sort it sends PRICE. The chip shows as active only while PRICE is the current
                // sort.
                FilterChip(
                    icon = null,
                    label = stringResource(R.string.boats_chip_sort),
                    active = sort == CategorySort.PRICE,
                    onClick = {
                        onSort(if (sort == CategorySort.PRICE) CategorySort.POPULAR else CategorySort.PRICE)
                    },
                    testTag = "category.air.sort",
                )
            }
            // Emits one chip per AirFilter entry. Because the icon `when` has no else branch, a
            // new AirFilter entry will not compile until it gets an icon here.
            AirFilter.entries.forEach { f ->
                item {
                    // Membership in the caller's set decides the highlight; toggling only reports
                    // f upward, so the chip changes only after the caller passes a new set.
                    val selected = f in active
                    FilterChip(
                        icon = when (f) {
                            AirFilter.WATER -> Icons.Outlined.Water
                            AirFilter.CHARTER -> Icons.Outlined.Anchor
                        },
                        label = f.label(),
                        active = selected,
                        onClick = { onFilterToggle(f) },
                        testTag = "category.air.chip.${f.name.lowercase()}",
                    )
                }
            }
        }
        // Declared after the LazyRow inside the same Column, so the menu is laid out against this
        // Column. Its visibility follows only sortExpanded.value.
        DropdownMenu(
            expanded = sortExpanded.value,
            onDismissRequest = { setSortExpanded(sortExpanded, false) },
            modifier = Modifier.background(BkColor.card),
        ) {
            // Lists every sort option, showing the current one in bold. A click closes the menu
            // before reporting the choice, so onSort runs with the menu already closed.
            CategorySort.entries.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label(), color = BkColor.text, fontWeight = if (option == sort) FontWeight.Bold else FontWeight.Normal) },
                    onClick = {
                        setSortExpanded(sortExpanded, false)
                        onSort(option)
                    },
                    modifier = Modifier.testTag("category.sort.${option.name.lowercase()}"),
                )
            }
        }
    }
}

// ── Boats load error ──────────────────────────────────────────────────────────

@Composable
private fun BoatsBanner(onRetry: () -> Unit) {
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    // Modifier order matters here: the first padding keeps the page margin outside the background
    // and border, and the second padding insets the content inside them.
    Row(
        modifier = Modifier
            .padding(horizontal = BkCustomer.Spacing.page)
            .fillMaxWidth()
            .background(BkColor.card2, shape)
            .border(1.dp, BkColor.line, shape)
            .padding(start = 14.dp, top = 4.dp, end = 8.dp, bottom = 4.dp)
            .testTag("category.boats.error"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description marks the icon as decorative, so the message text alone
        // carries the meaning for accessibility.
        Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(19.dp), tint = BkColor.muted)
        // The weight makes the message take the remaining width, which pushes the retry control to
        // the row's end edge.
        Text(
            text = stringResource(R.string.boats_load_error),
            modifier = Modifier.weight(1f),
            style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
        )
        // The minimum size keeps the retry target at least minTouch in both directions, even
        // though its text is smaller.
        Box(
            modifier = Modifier
                .defaultMinSize(minWidth = BkCustomer.Size.minTouch, minHeight = BkCustomer.Size.minTouch)
                .clickable(onClick = onRetry, role = Role.Button)
                .testTag("category.boats.retry"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.common_retry),
                style = TextStyle(color = BkColor.azure2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

// ── Tours link inside Auto ────────────────────────────────────────────────────

@Composable
private fun ToursLink(onClick: () -> Unit) {
    // The padding comes before clickable, so the page margins lie outside the tap and ripple area.
    // The minimum height gives the link a touch target of at least minTouch.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page)
            .defaultMinSize(minHeight = BkCustomer.Size.minTouch)
            .clickable(onClick = onClick, role = Role.Button)
            .testTag("category.tours-link"),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = stringResource(R.string.boatsnear_shared_link),
            style = TextStyle(color = BkColor.azure2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/*
 * Builds the boat section of a category listing inside a lazy list: a heading that pairs a title
 * with the number of cards, then a grid of cards laid out as rows. boatItems adds the heading as
 * one item and then one item per row of cards; each row splits its width evenly across the column
 * count.
 */
/**
 * Merges the title and count into a single accessibility heading, so both are read together.
 */
@Composable
private fun CountedTitle(text: String, count: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page)
            .semantics(mergeDescendants = true) { heading() },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text,
            Modifier
                .weight(1f, fill = false)
                .alignByBaseline(),
            style = TextStyle(
                color = BkColor.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        Text(
            count.toString(),
            Modifier.alignByBaseline(),
            style = TextStyle(
                color = BkColor.muted,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

private fun LazyListScope.boatItems(
    cards: List<ProductCard>,
    port: String?,
    columns: Int,
    onOpen: (ProductCard) -> Unit,
) {
    item(key = "boats-title") {
        CountedTitle(
            text = port?.let { stringResource(R.string.boats_category_all_from, it) }
                ?: stringResource(R.string.boats_category_all),
            count = cards.size,
            modifier = Modifier.testTag("category.boats.title"),
        )
    }
    // columns must be positive or chunked throws; for example 7 cards with 3 columns give rows of
    // 3, 3 and 1, and an empty list gives only the heading with count 0.
    val rows = cards.chunked(columns)
    items(
        items = rows,
        key = { group ->
            val card = group.first()
            "${card.kind.wire}|${card.id}"
        },
    ) { row ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = BkCustomer.Spacing.page)
                .height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { card ->
                PrivateBoatRow(
                    card = card,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(role = Role.Button) { onOpen(card) }
                        .testTag("category.boat.${card.slug}"),
                )
            }
            // Pads a short last row so its cards keep the width of cards in full rows.
            if (row.size < columns) {
                // For example, 3 columns and 1 leftover card give a spacer of weight 2, so the
                // card keeps a third of the width.
                Spacer(Modifier.weight((columns - row.size).toFloat()))
            }
        }
    }
}

/*
 * Shows a port's boat routes as a titled section: a heading with the route count above a
 * horizontally scrolling row of route cards. RoutesRow measures the available width once and gives
 * every card the same width, so about two cards show at a time. Tapping a card passes its route
 * summary to the caller's callback.
 */
@Composable
private fun RoutesRow(
    routes: BoatCategoryModel.PortRoutes,
    portName: String,
    onOpen: (BoatRouteSummary) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth().testTag("category.routes")) {
        // Two cards share the width left after the page padding and the gap between them.
        val itemWidth = ((maxWidth - BkCustomer.Spacing.page * 2) - BkCustomer.Spacing.m) / 2
        // The result is capped at RouteCardMaxWidth on wide screens, and floored at zero when the
        // width is smaller than the padding plus gap. For example, 600dp with 16dp page padding
        // and a 12dp gap gives (600 − 32 − 12) / 2 = 278dp, which is capped to 240dp.
        val cardWidth = itemWidth.coerceIn(0.dp, RouteCardMaxWidth)
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        ) {
            // The title takes portName as its format argument and shows the number of routes as
            // its count.
            CountedTitle(stringResource(R.string.boat_route_routes_from, portName), routes.routes.size)
            // IntrinsicSize.Max makes the row as tall as its tallest card. Because padding comes
            // after horizontalScroll, the inset belongs to the scrolled content, so the end cards
            // can still scroll to the screen edge.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .height(IntrinsicSize.Max)
                    .padding(horizontal = BkCustomer.Spacing.page),
                horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
            ) {
                // Each card's test tag uses its destinationSlug.
                routes.routes.forEach { summary ->
                    BoatRouteCardView(
                        route = summary,
                        modifier = Modifier
                            .width(cardWidth)
                            .clickable(role = Role.Button) { onOpen(summary) }
                            .testTag("category.route.${summary.destinationSlug}"),
                    )
                }
            }
        }
    }
}

/*
 * Draws a private placeholder for an explore category, showing that category's own icon with one
 * message string that every category shares.
 */
// Empty state for a category: its icon above a centred message, in a column.
@Composable
private fun EmptyCategory(
    category: ExploreCategory,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is extended rather than replaced, so its size or placement still
    // applies; the xl horizontal padding keeps the message off the edges, and spacedBy(m) sets the
    // gap between icon and text.
    Column(
        modifier = modifier.padding(horizontal = BkCustomer.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription makes accessibility services skip the icon, leaving the text
        // below to carry the meaning; the muted tint sets it apart from the ink-coloured message.
        Icon(
            imageVector = category.icon,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = BkColor.muted,
        )
        // TextAlign.Center centres each wrapped line inside the text, while the column's
        // CenterHorizontally only centres the text block as a whole.
        Text(
            text = stringResource(R.string.category_empty),
            style = TextStyle(
                color = BkColor.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            ),
        )
    }
}

/*
 * Draws a sideways-scrolling row of port cards under a heading. Each card shows the port's short
 * name, a travel-time line, a boat count and an optional starting price. Selection is not stored
 * here: the caller passes the selected slug and gets a slug back through onSelect when a card is
 * tapped, so the highlight only moves once the caller recomposes with the new value. Text comes
 * both from stringResource and from the rememberStrings helper, which also supplies plural-aware
 * counts and the language used to format euro prices.
 */
@Composable
private fun NearPortsRow(
    list: List<NearPort>,
    selected: String?,
    onSelect: (String) -> Unit
) {
    val strings = rememberStrings()
    Column(Modifier.fillMaxWidth().testTag("category.ports"), Arrangement.spacedBy(BkCustomer.Spacing.m), Alignment.Start) {
        Text(
            stringResource(R.string.nearby_ports_title),
            modifier = Modifier.padding(horizontal = BkCustomer.Spacing.page).semantics { heading() },
            style = TextStyle(color = BkColor.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        )
        // IntrinsicSize.Max on the row, together with fillMaxHeight on each card, gives every card
        // the height of the tallest one. For example, a card with a price line sets the height for
        // a neighbour without one. The padding comes after horizontalScroll, so the page inset is
        // part of the scrolled content rather than a fixed margin.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).height(IntrinsicSize.Max).padding(horizontal = BkCustomer.Spacing.page),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            for (port in list) {
                // A card counts as selected only by slug equality. A selected value that matches
                // no port highlights nothing, and duplicate slugs would highlight every match.
                val isSelected = port.slug == selected
                val shape = RoundedCornerShape(BkCustomer.Radius.card)
                var cardModifier = Modifier.width(150.dp).fillMaxHeight()
                // The background and the border share one shape, so the border follows the rounded
                // corners. A selected card differs by its card2 fill, a 1.5dp azure border instead
                // of 1dp, and its semantics flag.
                cardModifier = cardModifier.background(if (isSelected) BkColor.card2 else BkColor.card, shape)
                val borderWidth = if (isSelected) 1.5.dp else 1.dp
                val borderColor = if (isSelected) BkColor.azure else BkColor.line
                cardModifier = cardModifier.border(borderWidth, borderColor, shape)
                // The click is added before the inner 14dp padding, so the whole card surface is
                // tappable. Tapping the card that is already selected still calls onSelect with
                // the same slug.
                cardModifier = cardModifier.clickable(role = Role.Button) {
                    onSelect(port.slug)
                }
                // Exposes the selected state to accessibility services, since the highlight is
                // otherwise only visual.
                cardModifier = cardModifier.semantics { this.selected = isSelected }
                Column(cardModifier.padding(14.dp).testTag("category.port." + port.slug), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                    Text(
                        port.short,
                        maxLines = 1,
                        style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    )
                    // A travel time of zero marks the port the user is at.
                    when (val minutes = port.minutes) {
                        0 -> Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Filled.Navigation,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp).rotate(45f),
                                tint = BkColor.azure
                            )
                            Text(
                                stringResource(R.string.boatsnear_you_are_here),
                                style = TextStyle(color = BkColor.azure2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            )
                        }
                        // With no travel time, a 1dp spacer takes the place of the status line.
                        // The card keeps its shared height but its lower lines sit higher.
                        null -> {
                            Spacer(Modifier.height(1.dp))
                        }
                        else -> {
                            // Any non-null, non-zero value lands here. For example, 12 is passed
                            // as the format argument of nearby_minutes.
                            Text(
                                strings.get(R.string.nearby_minutes, minutes),
                                style = TextStyle(color = BkColor.muted, fontSize = 15.sp)
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // strings.count chooses between the singular and plural resource based on
                    // port.count.
                    Text(
                        strings.count(port.count, R.string.boatsnear_boats_one, R.string.boatsnear_boats),
                        style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    )
                    // The price line is left out entirely when fromPrice is null. Otherwise the
                    // amount is formatted as euros in the current strings language before it fills
                    // the from-price template.
                    port.fromPrice?.let { fromPrice ->
                        Text(
                            strings.get(R.string.tourgrp_from_price, Money.eur(fromPrice, strings.language)),
                            style = TextStyle(color = BkColor.muted, fontSize = 15.sp)
                        )
                    }
                }
            }
        }
    }
}

/*
 * Renders a horizontally scrolling row of sort controls for a category list: a chip that opens a
 * dropdown of every CategorySort entry, a price toggle chip, and an optional trailing slot from
 * the caller. The current sort is not held here. It arrives as sort, and every choice leaves
 * through onSort, so the caller must recompose with the new value before the check mark and the
 * price chip change. The only local state is whether the dropdown is open.
 */
/**
 * Stateless with respect to sorting: it only reflects the sort it is given and reports each choice
 * through onSort.
 */
@Composable
private fun SortChips(
    sort: CategorySort,
    onSort: (CategorySort) -> Unit,
    extra: @Composable () -> Unit = {},
) {
    // Open flag for the dropdown. It starts closed and is kept across recompositions by remember.
    val menu = remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = BkCustomer.Spacing.page),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Wrapping the chip and the menu in one Box anchors the DropdownMenu to the sort chip's
        // position.
        Box(contentAlignment = Alignment.TopStart) {
            // selected is always false, so this chip never shows a selected state. The active sort
            // appears in its label instead.
            BkFilterChip(
                stringResource(R.string.category_sort, stringResource(sort.title)),
                selected = false,
                onClick = { menu.value = true },
                modifier = Modifier.testTag("category.sort"),
                trailingIcon = Icons.Filled.KeyboardArrowDown,
            )
            // Dismissing the menu (tapping outside it or pressing back) closes it without calling
            // onSort.
            DropdownMenu(
                expanded = menu.value,
                onDismissRequest = { menu.value = false },
                containerColor = BkColor.card,
            ) {
                // Lists entries in declaration order. Each test tag is built from the lowercased
                // entry name, so PRICE gets "category.sort.price".
                CategorySort.entries.forEach { entry ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                stringResource(entry.title),
                                style = TextStyle(color = BkColor.ink, fontSize = 16.sp),
                            )
                        },
                        onClick = {
                            onSort(entry)
                            menu.value = false
                        },
                        trailingIcon = {
                            if (entry == sort) {
                                // Only the entry equal to the current sort gets the check mark,
                                // which has no content description.
                                Icon(Icons.Filled.Check, null, tint = BkColor.azure)
                            }
                        },
                        modifier = Modifier.testTag("category.sort.${entry.name.lowercase()}"),
                    )
                }
            }
        }
        // Works as a toggle. When PRICE is active, a tap switches to RATING rather than to
        // whatever sort came before; any other sort switches to PRICE.
        BkFilterChip(
            stringResource(CategorySort.PRICE.title),
            selected = sort == CategorySort.PRICE,
            onClick = {
                onSort(if (sort == CategorySort.PRICE) CategorySort.RATING else CategorySort.PRICE)
            },
            modifier = Modifier.testTag("category.price"),
            leadingIcon = Icons.Outlined.Sell,
            trailingCheckmark = true,
        )
        // extra defaults to empty content and is placed last in the same scrolling row, using the
        // same 6dp spacing.
        extra()
    }
}
