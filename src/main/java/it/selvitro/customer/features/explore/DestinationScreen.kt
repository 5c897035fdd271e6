/*
 * Builds the landing page for one destination, loaded by a per-slug DestinationViewModel and
 * redrawn from its LoadState: a spinner while loading, an error screen with retry, or the
 * scrolling page. Once loaded, the page shows a hero photo, the description and a departure band,
 * then either the shared grouped results or the classic sections. One ScrollState is shared by the
 * page and the overlaid top controls, so the controls and status-bar icons switch look as the hero
 * scrolls away. The chosen departure decides whether a request opens the DepartureSheet or hands
 * the item to the single tour quote flow rendered by TourQuoteHost.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.customer.R
import it.selvitro.customer.api.DestinationPayload
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.SearchPayload
import it.selvitro.customer.api.TourItem
import it.selvitro.customer.api.TransferLocationRef
import it.selvitro.customer.api.TransferRouteCard
import it.selvitro.customer.app.ExternalLinks
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.ProductRoute
import it.selvitro.customer.app.TransferQuoteRoute
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BrandLayout
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkCustomerBrand
import it.selvitro.customer.design.BkSectionTitle
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.BkRowChevron
import it.selvitro.customer.design.BkPriceText
import it.selvitro.customer.design.FitText
import it.selvitro.customer.design.PriceLine
import it.selvitro.customer.design.RemoteImage
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.nearby.BandTone
import it.selvitro.customer.features.nearby.DepartureBand
import it.selvitro.customer.features.nearby.DepartureSheet
import it.selvitro.customer.features.nearby.DepartureWhereCard
import it.selvitro.customer.features.nearby.rememberNearbyLocator
import it.selvitro.customer.features.search.GroupedResults
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState
import it.selvitro.customer.features.tours.TourQuoteHost
import it.selvitro.customer.features.tours.rememberTourQuoteFlow

// Destination landing: hero, departure band, then either the grouped results
// (when DestinationGrouping.usesGroups) or the classic sections for transfers,
// tours, stays, scooters and cars.
private val HeroHeight = 250.dp
/**
 * Height of the top control bar. It is used in the hero-scroll threshold, in TopControls and in
 * the error-state spacer, so changing it moves all three together.
 */
private val BarHeight = 56.dp

/**
 * Owns all screen-level state (view model, departure picker flag, quote flow, scroll) and passes
 * only callbacks and values down to Page and TopControls, which hold no state of their own.
 */
@Composable
fun DestinationScreen(
    slug: String,
    onRoute: (Any) -> Unit,
    onBack: () -> Unit,
) {
    val graph = LocalAppGraph.current
    val language = graph.appState.locale
    // Keying the view model on the slug gives each destination its own instance, so opening a
    // second destination does not reuse the first one's state.
    val viewModel = viewModel(key = "destination.$slug") {
        DestinationViewModel(graph, slug)
    }
    // Null until the user has picked a departure; several branches below switch on this, including
    // whether a request opens the picker or starts a quote.
    val departure = graph.departure.current
    val locator = rememberNearbyLocator()
    // Drives the shared DepartureSheet; saveable so it survives recreation.
    val showPicker = rememberSaveable { mutableStateOf(false) }
    // ONE quote flow shared with the page's request actions (host below).
    val quoteFlow = rememberTourQuoteFlow()
    // Restarts and reloads whenever the app language or the chosen departure's slug changes; a
    // null slug is a valid key, so clearing the departure also reloads.
    LaunchedEffect(language, departure?.slug) { viewModel.load(language, departure?.slug) }
    // The Unit key runs this once while the screen stays in composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { locator.autoStart() }
    val opener = rememberLinkOpener()
    // Read here because stringResource only works during composition, while the onShare lambda
    // below runs later, outside it.
    val shareText = stringResource(R.string.common_share)

    // One scroll state drives the hero treatment: the controls stay
    // transparent over the photo until it scrolls past (hero − bar − status
    // inset), then take the screen surface.
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    val statusInset = WindowInsets.statusBars.getTop(density)
    // The remember keys are density and the inset only. The scroll value is read inside
    // derivedStateOf, so readers of overHero recompose only when the boolean flips, not on every
    // scrolled pixel.
    val overHero by remember(density, statusInset) {
        derivedStateOf {
            scroll.value < with(density) {
                // Example at density 2.0 with a 48 px status inset: 500 − 112 − 48 = 340 px, so
                // overHero holds while scroll.value is 0…339 and turns false from 340 on.
                HeroHeight.roundToPx() - BarHeight.roundToPx() - statusInset
            }
        }
    }

    val state = viewModel.state
    // Null for every state except Loaded; the departure name given to TourQuoteHost and the
    // place-recording effect both depend on it.
    val loaded = (state as? LoadState.Loaded)?.value
    // Record the opened destination as a known departure place.
    loaded?.destination?.let { destination ->
        LaunchedEffect(destination.slug, destination.name) {
            // Keyed on slug and name, so this runs once per loaded destination and again only if
            // either value changes.
            graph.departure.rememberPlace(destination.slug, destination.name)
        }
    }
    // Light status-bar icons only while the hero photo sits under the bar.
    StatusBarIcons(dark = state is LoadState.Loaded && overHero)
    // Children are stacked, so TopControls, declared last, is always drawn over whichever state
    // branch is showing.
    Box(Modifier.fillMaxSize().background(BkColor.Screen).testTag("screen.destination")) {
        when {
            state is LoadState.Loaded -> {
                val payload = state.value
                // Page keeps no departure logic of its own: the request and band lambdas built
                // here close over the current departure and the picker flag.
                Page(
                    payload = payload,
                    state = scroll,
                    onRoute = onRoute,
                    onRequest = { item ->
                        if (departure == null) showPicker.value = true else quoteFlow.item = item
                    },
                    band = {
                        if (departure != null) {
                            // Already chosen → one-glance band.
                            DepartureBand(
                                stringResource(R.string.nearby_leaving_from),
                                departure.name,
                                BandTone.NEUTRAL,
                                { showPicker.value = true },
                            )
                        } else {
                            // No location yet → "Where are you leaving from?"
                            // card straight on the page.
                            DepartureWhereCard(locator, { showPicker.value = true })
                        }
                    },
                )
            }
            // Failed state. The spacer reserves the status inset plus the bar height so the error
            // content starts below the overlaid TopControls.
            state is LoadState.Failed -> Column(Modifier.fillMaxSize()) {
                Spacer(Modifier.windowInsetsPadding(WindowInsets.statusBars).height(BarHeight))
                ErrorStateScreen(state.error, Modifier.weight(1f)) {
                    // force = true reloads even though language and departure are unchanged.
                    viewModel.load(language, departure?.slug, force = true)
                }
            }
            else -> {
                val loading = stringResource(R.string.common_loading)
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center).semantics {
                        contentDescription = loading
                    },
                    color = BkColor.Azure,
                )
            }
        }
        // overHero is forced false unless the page has loaded, so during loading and errors the
        // bar gets the screen colour instead of sitting transparent over no photo.
        TopControls(
            overHero = state is LoadState.Loaded && overHero,
            onBack = onBack,
            onShare = {
                opener.share(ExternalLinks.shareUrl("destinations/$slug", language), shareText)
            },
        )
    }

    // Declared outside the Box so the sheet is not confined to the stacked layout. Dismissing it
    // only clears the flag; a new departure reaches this screen through graph.departure and
    // retriggers the load effect.
    if (showPicker.value) {
        DepartureSheet(locator = locator, onDismiss = { showPicker.value = false })
    }
    // Always composed, even before loading finishes; it gets the same quoteFlow that Page's
    // request callback fills, and after a request it forces a reload of the page.
    TourQuoteHost(
        flow = quoteFlow,
        fromSlug = departure?.slug,
        // The leave-from name: the grouped payload's short place tag, else the
        // chosen local's name.
        fromName = loaded?.grouped?.from?.short ?: departure?.name,
        onRoute = onRoute,
        onPriced = { viewModel.load(language, departure?.slug, force = true) },
    )
}

/** Back + share over the hero at the status-bar inset; transparent over the
 *  photo, screen-coloured once it has scrolled past. */
@Composable
private fun TopControls(overHero: Boolean, onBack: () -> Unit, onShare: () -> Unit) {
    // background comes before windowInsetsPadding, so the colour also fills the status-bar strip,
    // not just the 56 dp bar below it.
    Row(
        Modifier.fillMaxWidth()
            .background(if (overHero) Color.Transparent else BkColor.Screen)
            .windowInsetsPadding(WindowInsets.statusBars)
            .height(BarHeight)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Back sits at the start; the weighted spacer pushes share to the far end.
        HeroRoundButton(
            vector = Icons.AutoMirrored.Outlined.ArrowBack,
            label = stringResource(R.string.common_back),
            onClick = onBack,
            modifier = Modifier.testTag("destination.back"),
        )
        // Takes all leftover width, so the two buttons stay pinned to opposite edges on any screen
        // width.
        Spacer(Modifier.weight(1f))
        // The share label here is read again through stringResource for accessibility. The URL and
        // share text are built by the caller.
        HeroRoundButton(
            vector = Icons.Outlined.IosShare,
            label = stringResource(R.string.common_share),
            onClick = onShare,
            modifier = Modifier.testTag("destination.share"),
        )
    }
}

/**
 * Round overlay button. The outer box gives the minimum touch size and carries the click and the
 * accessibility label; the inner 40 dp disc is only visual.
 */
@Composable
private fun HeroRoundButton(
    vector: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clickable and semantics are on the outer box, so the whole MinTouch area reacts and is
    // announced as one button with the given label.
    Box(
        modifier
            .size(BkCustomer.Size.MinTouch)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // A dark disc behind the white icon keeps it visible on any photo.
        Box(
            Modifier.size(40.dp).background(Color.Black.copy(alpha = 0.38f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The content description is null because the label is already on the clickable
            // parent; setting it here too would make it read twice.
            Icon(
                vector,
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                tint = Color.White,
            )
        }
    }
}

/**
 * Stateless scroll body. It reads the payload, reports taps through onRoute and onProduct, and
 * sends requests out through onRequest; the caller decides what a request does.
 */
@Composable
private fun Page(
    payload: DestinationPayload,
    state: ScrollState,
    onRoute: (Any) -> Unit,
    onRequest: (TourItem) -> Unit,
    band: @Composable () -> Unit,
) {
    // Remembered on onRoute so the same lambda instance reaches every grid and row across
    // recompositions. The route carries the card kind's wire value plus its slug.
    val onProduct = remember(onRoute) {
        { card: ProductCard ->
            onRoute(ProductRoute(kind = card.kind.wire, slug = card.slug))
        }
    }
    // The 20 dp spacing applies between every direct child: hero, description, band, each section,
    // and the bottom spacer.
    Column(
        Modifier.fillMaxSize().verticalScroll(state),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Drawn at the top of the scroll content, so the HeroHeight threshold in DestinationScreen
        // matches where the photo actually ends.
        Hero(payload.destination)
        // A description that is empty or only whitespace adds no Text and so no extra 20 dp gap.
        if (payload.destination.description.isNotBlank()) {
            Text(
                text = payload.destination.description,
                modifier = Modifier.padding(horizontal = BkCustomer.Spacing.Page),
                color = BkColor.Muted,
                maxLines = 6,
                style = androidx.compose.ui.text.TextStyle(
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                ),
            )
        }
        // Departure band supplied by the caller.
        band()

        val grouped = payload.grouped
        // The grouped layout needs both a non-null grouped block and usesGroups to agree;
        // otherwise the classic sections render even when grouped data exists. The search payload
        // is faked with the query "destination:" plus the slug. The from label falls back to the
        // destination name when grouped.place or its short tag is null.
        if (grouped != null && DestinationGrouping.usesGroups(payload)) {
            // The grouped "From <place>" journey, rendered by the shared
            // search component.
            GroupedResults(
                payload = SearchPayload(query = "destination:" + payload.destination.slug),
                grouped = grouped,
                onRoute = onRoute,
                onTourItem = onRequest,
                fromDestination = true,
                fromLabel = grouped.place?.short ?: payload.destination.name,
            )
        } else {
            // Routes take priority. Locations show only when there are no routes, and the
            // transfers section is skipped entirely when both lists are empty.
            if (payload.transferRoutes.isNotEmpty()) {
                Section(stringResource(R.string.destination_transfers)) {
                    RoutesCard(payload.transferRoutes, onRoute)
                }
            } else if (payload.transfers.isNotEmpty()) {
                // Fallback: no routes for this destination, but it does have
                // transfer-served locations — list those instead.
                Section(stringResource(R.string.destination_transfers)) {
                    // Rows here carry no price, and tapping one leaves the origin unset.
                    LocationsCard(payload.transfers, onRoute)
                }
            }
            // Tours and boats share one grid.
            if (payload.toursAndBoats.isNotEmpty()) {
                // Every section is skipped when its list is empty, so a destination with no
                // products shows only hero, description and band.
                Section(stringResource(R.string.destination_tours)) {
                    ProductGrid(payload.toursAndBoats, onProduct)
                }
            }
            if (payload.stays.isNotEmpty()) {
                // The stays title is formatted with the destination name as its argument.
                Section(stringResource(R.string.destination_stays, payload.destination.name)) {
                    ProductGrid(payload.stays, onProduct)
                }
            }
            // Unlike transfers, each scooter gets its own card rather than sharing one card with
            // separators.
            if (payload.scooters.isNotEmpty()) {
                Section(stringResource(R.string.destination_scooters)) {
                    Column(
                        Modifier.padding(horizontal = BkCustomer.Spacing.Page),
                        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.M),
                    ) {
                        for (card in payload.scooters) {
                            BkCustomerCard(padding = 0.dp) {
                                // The same two trailing arguments are passed for scooters and
                                // cars. The per-slug test tag gives each row its own tag only
                                // while slugs within a list differ.
                                ProductRow(
                                    card,
                                    { onProduct(card) },
                                    Modifier.testTag("destination.scooter.${card.slug}"),
                                    false,
                                    ProductRowStyle.FLUSH,
                                )
                            }
                        }
                    }
                }
            }
            // Same layout as scooters, one card per car, with test tags prefixed
            // "destination.car.".
            if (payload.cars.isNotEmpty()) {
                Section(stringResource(R.string.destination_cars)) {
                    Column(
                        Modifier.padding(horizontal = BkCustomer.Spacing.Page),
                        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.M),
                    ) {
                        for (card in payload.cars) {
                            BkCustomerCard(padding = 0.dp) {
                                // Taps go through the remembered onProduct, so a car opens
                                // ProductRoute just like a tour or stay card.
                                ProductRow(
                                    card,
                                    { onProduct(card) },
                                    Modifier.testTag("destination.car.${card.slug}"),
                                    false,
                                    ProductRowStyle.FLUSH,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Adds the navigation-bar height at the end so the last section can scroll clear of the
        // system bar.
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }
}

/**
 * A section is a title with its content 10 dp below it; the outer spacing between sections comes
 * from Page.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BkSectionTitle(title)
        content()
    }
}

/**
 * Full-width photo header at HeroHeight, with scrims and white text drawn over the image.
 */
@Composable
private fun Hero(destination: DestinationPayload.Destination) {
    // Keeps the big name legible on a bright photo.
    val titleShadow = Shadow(
        color = Color(0x59000000),
        offset = Offset(0f, 2f),
        blurRadius = 12f,
    )
    // This height must stay HeroHeight: DestinationScreen computes the overHero threshold from the
    // same constant.
    Box(
        Modifier.fillMaxWidth().height(HeroHeight),
        contentAlignment = Alignment.TopStart,
    ) {
        // The image goes first so both scrims and the text stack draw on top of it.
        RemoteImage(destination.imageUrl, Modifier.fillMaxSize())
        // Top and bottom scrims over the photo.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(0f to Color.Black.copy(alpha = 0.28f), 0.5f to Color.Transparent),
            ),
        )
        // The bottom scrim darkens from the midpoint to 0.62 alpha at the base, where the white
        // name and country sit.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(0.5f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.62f)),
            ),
        )
        // Anchored to the bottom-left with an 18 dp bottom inset, so long names grow upward over
        // the photo.
        Column(
            Modifier.align(Alignment.BottomStart)
                .padding(horizontal = BkCustomer.Spacing.Page)
                .padding(bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Brand mark in pure white over the dark scrim.
            BkCustomerBrand(
                modifier = Modifier.padding(bottom = 4.dp),
                layout = BrandLayout.Horizontal,
                size = 30.dp,
                color = Color.White,
                fontSize = 13.sp,
            )
            // Long destination names shrink to fit within two lines.
            FitText(
                text = AnnotatedString(destination.name),
                style = androidx.compose.ui.text.TextStyle(
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    shadow = titleShadow,
                ),
                modifier = Modifier.semantics { heading() },
                maxLines = 2,
            )
            // The country line gets the same shadow as the name but is not marked as a heading.
            Text(
                text = destination.country,
                color = Color.White,
                style = androidx.compose.ui.text.TextStyle(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    shadow = titleShadow,
                ),
            )
        }
    }
}

/** Transfer routes in one card with inset dividers; tapping a row opens the
 *  quote screen for that leg. */
@Composable
private fun RoutesCard(routes: List<TransferRouteCard>, onRoute: (Any) -> Unit) {
    // Strings come from this helper instead of stringResource, and the price line helper receives
    // the same object.
    val strings = rememberStrings()
    // Each route becomes one row in a shared card; separators come from RowsCard.
    RowsCard(routes) { route ->
        val quote = {
            onRoute(TransferQuoteRoute(from = route.fromSlug, to = route.toSlug))
            Unit
        }
        // The tag uses the route's fromSlug, while the click opens a quote for the full from/to
        // pair.
        TransferRow(onClick = quote, tag = "destination.route.${route.fromSlug}") {
            // A non-breaking space joins the origin name to the arrow, so a line break can only
            // fall after the arrow, e.g. "A → B" wraps as "A →" and "B", never leaving the arrow
            // alone at the start of a line.
            RowTitle(route.fromName + "\u00a0\u2192 " + route.toName)
            // A route with a priceFrom shows a per-car price; when priceFrom is null, the muted
            // private-transfer text is shown instead.
            route.priceFrom?.let { priceFrom ->
                BkPriceText(PriceLine.parts(priceFrom, strings.get(R.string.common_per_car), strings = strings))
            } ?: Text(
                strings.get(R.string.explore_private_transfer),
                color = BkColor.Muted,
                style = androidx.compose.ui.text.TextStyle(fontSize = 14.sp),
            )
        }
    }
}

/** Transfer-served locations — same rows, without a price. Tapping opens the
 *  quote form with this stop as the destination and no origin set. */
@Composable
private fun LocationsCard(locations: List<TransferLocationRef>, onRoute: (Any) -> Unit) {
    // Reuses the same row geometry and car tile as routes, so both fallbacks look alike.
    RowsCard(locations) { location ->
        TransferRow(
            onClick = {
                onRoute(TransferQuoteRoute(from = null, to = location.slug))
            },
            tag = "destination.location.${location.slug}",
        ) {
            // Only the title is shown; there is no second line under it.
            RowTitle(location.name)
        }
    }
}

/** One card holding the rows, adjacent rows split by a separator. */
@Composable
private fun <T> RowsCard(items: List<T>, row: @Composable (T) -> Unit) {
    RowsCard {
        items.forEachIndexed { i, item ->
            if (i > 0) BkSeparator()
            // A separator goes before every row but the first, so three items give two separators
            // and an empty list gives an empty card.
            row(item)
        }
    }
}

/** The card the rows sit in, inset by the page gutter; the caller places rows and separators. */
@Composable
internal fun RowsCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Zero padding lets rows and separators run edge to edge inside the card; the page margin is
    // applied outside it.
    BkCustomerCard(modifier.padding(horizontal = BkCustomer.Spacing.Page), padding = 0.dp, content = content)
}

/** Row title — wraps to at most two lines at normal text scale, and is not
 *  capped at all for large font scales (≥1.3×). */
@Composable
private fun RowTitle(text: String) {
    // At 1.3× font scale or more the two-line cap is dropped, so large text is never cut off.
    val hugeScale = LocalDensity.current.fontScale >= 1.3f
    Text(
        text = text,
        maxLines = if (hugeScale) Int.MAX_VALUE else 2,
        color = BkColor.Ink,
        style = androidx.compose.ui.text.TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold),
    )
}

/** The leading-icon row geometry: a fixed 44.dp tile centers the 24.dp
 *  car glyph ((44−24)/2 = 10 on every side), 14.dp gap, flexing content, the
 *  shared chevron. */
@Composable
private fun TransferRow(
    onClick: () -> Unit,
    tag: String,
    content: @Composable () -> Unit,
) {
    // padding comes after clickable, so the touch area and ripple include the 12 dp padding.
    Row(
        Modifier
            .fillMaxWidth()
            .testTag(tag)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Fixed 44dp tile that always centers the 24dp car — same x on every row.
        Box(
            Modifier
                .size(44.dp)
                .background(BkColor.Card2, RoundedCornerShape(BkCustomer.Radius.Tile)),
            contentAlignment = Alignment.Center,
        ) {
            // Decorative only, so it has no description; the row's text content carries the
            // meaning.
            Icon(
                Icons.Filled.DirectionsCar,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = BkColor.Ink,
            )
        }
        // The weight makes the text column take all width between the tile and the chevron, so the
        // chevron stays at the trailing edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            content()
        }
        // Trailing chevron shared with other rows, drawn last after the flexing content.
        BkRowChevron()
    }
}
