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
        vm.load(locale, departureSlug = departure?.slug)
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
                title = stringResource(R.string.nearby_near_you),
                name = departure.name,
                tone = BandTone.GREEN,
                onClick = { showNearby = true },
                modifier = Modifier.padding(bottom = BkCustomer.Spacing.S),
            )
        }

        // Noleggi: card "dove partire" (partenza attiva oppure ultimo porto Near Me).
        if (isRentals && (rentalsPayload != null || rentalsLoading)) {
            // Uses the departure name when there is one, otherwise the Near Me name. isDeparture
            // is true only when the name comes from the Near Me fallback.
            val rentalDeparture = departure?.name ?: rentalNearMe?.name
            // Without any known port name, nothing shows while loading, and the invite appears
            // only once a non-empty payload has arrived.
            if (rentalDeparture != null) {
                RentalWhereCard(
                    name = rentalDeparture,
                    onClick = { showNearby = true },
                    isDeparture = departure == null,
                    modifier = Modifier.padding(bottom = BkCustomer.Spacing.S),
                )
            } else if (rentalsPayload != null) {
                // Nessun porto noto: invito a scegliere dove partire.
                RentalChooseInvite(onClick = { showNearby = true })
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
                onFilterChange = { vm.rentalFilter = it },
            )
        } else if (!rentalsLoading) {
            // Sort chips
            SortChips(selected = vm.sort, onSelect = { vm.sort = it }) {
                // Sort chips appear for non-rental categories, and for rental categories whose
                // payload is loaded but empty, which then fall back to the base catalogue.
                boatCategoryContent(model, departure, portName, vm)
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
                    rentalsListContent(rentalsPayload, vm, onRoute, this)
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
                        productListContent(model, isTours, departure, sorted, portName, columns, { onProductClick(onRoute, model, it) }, onRoute, locator, { showNearby = true }, vm, this)
                    }
                }
            }
        }
    }

    // Sheet di accesso.
    SignInEntry(show = showSignIn, context = SignInContext.Sheet, onDismiss = { showSignIn = false })

    // Sheet "dove partire".
    if (showNearby) {
        // Composed only while the flag is true, and dismissing clears it. SignInEntry, by
        // contrast, stays composed and receives its flag as show.
        DepartureSheet(locator = locator, onDismiss = { showNearby = false })
    }
}
