/*
 * Shows the boats that sail one departure–destination route and lets the user open one of them.
 * BoatRouteScreen gets a BoatRouteViewModel keyed to the route and reloads it whenever the app
 * locale changes. It then picks an error screen, a spinner or the list based on the model's
 * LoadState. RouteList splits the loaded boats into one or two columns depending on the available
 * width, and each BoatCard passes its boat back up through onOpen. The screen turns that boat into
 * a BoatRouteBoatRoute for onRoute.
 */
package it.selvitro.customer.features.boatroute

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sailing
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.customer.R
import it.selvitro.customer.api.BoatRouteBoat
import it.selvitro.customer.api.BoatRoutePage
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.BoatRouteBoatRoute
import it.selvitro.customer.app.BoatRouteRoute
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSubScreenBar
import it.selvitro.customer.design.FitText
import it.selvitro.customer.design.RemoteImage
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState

/**
 * Width at which RouteList switches to two columns, e.g. 720 dp gives 2 columns and 480 dp gives
 * 1.
 */
private val TwoColumnsWidth = 600.dp
/**
 * Caps the list's width so on very wide windows it stays centred by RouteList's TopCenter box
 * instead of spreading edge to edge.
 */
private val ContentMaxWidth = 1000.dp

/**
 * The boats sailing one route — two responsive columns at ≥ 600 dp. The route comes on the nav
 * entry; opening a card hands the caller a [BoatRouteBoatRoute] for that boat.
 */
@Composable
public fun BoatRouteScreen(
  route: BoatRouteRoute,
  onRoute: (Any) -> Unit,
  onBack: () -> Unit,
): Unit {
  val graph = LocalAppGraph.current
  val locale = graph.appState.locale
  // Building the key from departure and destination gives each route its own ViewModel in the
  // store, so switching routes never reuses another route's state.
  val model = viewModel<BoatRouteViewModel>(
    key = "boatRoute.${route.departure}/${route.destination}",
  ) {
    // The API is handed over as a lambda, so it is read each time the lambda is invoked, not when
    // the model is built.
    BoatRouteViewModel({ graph.api }, route.departure, route.destination)
  }

  // Keyed on locale, this runs the first load on entry and runs it again, cancelling the previous
  // run, whenever the locale changes.
  LaunchedEffect(locale) { model.load(locale) }
  StatusBarIcons(dark = false)

  val strings = rememberStrings()
  // Stays null until the state is Loaded, so the bar title below is an empty string while loading
  // or after a failure.
  val page = (model.state as? LoadState.Loaded)?.value

  Column(
    Modifier.fillMaxSize().background(BkColor.screen).testTag("screen.boatRoute"),
    horizontalAlignment = Alignment.Start,
  ) {
    BkSubScreenBar(page?.let { BoatRoutePresentation.title(it, strings) }.orEmpty(), onBack)

    Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
      // Retry passes force = true. Every state other than Failed and Loaded falls through to the
      // spinner.
      when (val state = model.state) {
        is LoadState.Failed ->
          ErrorStateScreen(state.error, onRetry = { model.load(locale, force = true) })
        is LoadState.Loaded -> RouteList(state.value) { boat ->
          onRoute(BoatRouteBoatRoute(route.departure, route.destination, boat.slug))
        }
        else -> {
          // Read here in composable scope because the semantics lambda below cannot call
          // stringResource.
          val loading = stringResource(R.string.common_loading)
          CircularProgressIndicator(
            Modifier.align(Alignment.Center)
              .semantics { contentDescription = loading }
              .testTag("boatRoute.loading"),
            color = BkColor.azure,
          )
        }
      }
    }
  }
}

@Composable
private fun RouteList(page: BoatRoutePage, onOpen: (BoatRouteBoat) -> Unit): Unit {
  val strings = rememberStrings()
  BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
    // maxWidth is the width measured by BoxWithConstraints, so the column count follows the real
    // available space, not the screen size.
    val columns = if (maxWidth >= TwoColumnsWidth) 2 else 1
    Column(
      Modifier.widthIn(max = ContentMaxWidth).fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(top = 4.dp).padding(horizontal = BkCustomer.Spacing.page),
      verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
    ) {
      Text(
        buildList {
          // The subtitle and the starting price are joined with a middle dot into one line.
          add(BoatRoutePresentation.subtitle(page, strings))
          add(BoatRoutePresentation.fromPrice(page.fromPrice, strings))
        }.joinToString(" · "),
        Modifier.testTag("boatRoute.subtitle"),
        style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
      )
      // chunked splits the boats into rows, e.g. 5 boats in 2 columns give rows of 2, 2 and 1. The
      // last row then gets one filler Spacer, and with 1 column repeat runs zero times.
      page.boats.chunked(columns).forEach { row ->
        Row(
          Modifier.fillMaxWidth().height(IntrinsicSize.Max),
          horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        ) {
          row.forEach { boat ->
            BoatCard(
              boat = boat,
              modifier = Modifier.weight(1f).fillMaxHeight(),
              onClick = { onOpen(boat) },
            )
          }
          // Keep the last row's cards at half-width rather than stretched to a full line.
          repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
        }
      }
      // Adds space equal to the navigation bar at the end of the scroll, so the last card can
      // scroll clear of it.
      Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }
  }
}

@Composable
private fun BoatCard(
  boat: BoatRouteBoat,
  modifier: Modifier = Modifier,
  onClick: () -> Unit,
): Unit {
  val strings = rememberStrings()
  // Order matters: clipping before clickable keeps the ripple inside the rounded shape, and
  // padding after clickable keeps the whole card tappable.
  Column(
    modifier
      .clip(RoundedCornerShape(BkCustomer.Radius.card))
      .background(BkColor.card, RoundedCornerShape(BkCustomer.Radius.card))
      .border(1.dp, BkColor.line, RoundedCornerShape(BkCustomer.Radius.card))
      .clickable(role = Role.Button, onClick = onClick)
      // Merge the card's content into one semantics node.
      .semantics(mergeDescendants = true) {}
      .padding(4.dp).padding(bottom = 10.dp)
      .testTag("boatRoute.boat.${boat.slug}"),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    RemoteImage(
      url = boat.photoUrls.first(),
      modifier = Modifier.fillMaxWidth().aspectRatio(1.7f)
        .clip(RoundedCornerShape(BkCustomer.Radius.tile)),
      placeholder = Icons.Outlined.Sailing,
    )
    // weight(1f) gives this column all the card height left below the image, which the bottom
    // Spacer needs in order to push the label down.
    Column(
      Modifier.weight(1f).padding(horizontal = 10.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      FitText(
        AnnotatedString(boat.name),
        TextStyle(color = BkColor.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold),
        Modifier.padding(top = 2.dp),
        Int.MAX_VALUE,
      )
      Text(
        boat.operatorName,
        style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium),
      )
      // factsLine may return null, and in that case the line is left out.
      val facts = BoatRoutePresentation.factsLine(boat, strings)
      if (facts != null) Text(facts, style = TextStyle(color = BkColor.muted, fontSize = 14.sp))

      // The durations-and-prices block — its own tiny table.
      Column(
        Modifier.padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
      ) {
        // One row per duration. The weighted label takes the spare width, so prices line up at the
        // right edge.
        boat.durations.forEach { duration ->
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
              duration.label,
              Modifier.weight(1f),
              style = TextStyle(color = BkColor.ink, fontSize = 14.sp),
            )
            Text(
              BoatRoutePresentation.price(duration.price, strings),
              style = TextStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            )
          }
        }
      }
      // Takes up the leftover height so the "choose" label sits at the bottom and lines up across
      // the equal-height cards of a row.
      Spacer(Modifier.weight(1f))
      Text(
        strings.get(R.string.boat_route_choose),
        Modifier.padding(top = 6.dp),
        style = TextStyle(color = BkColor.azure2, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
      )
    }
  }
}
