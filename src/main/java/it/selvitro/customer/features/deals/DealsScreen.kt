/*
 * Renders the customer deals screen. A view model, loaded per locale, drives one of three views: a
 * loading spinner, an error screen with retry, or a scrolling list of deal cards. A once-a-minute
 * clock value is passed down so each card's expiry check and route are recomputed without
 * refetching. For each card, DealsContent picks an expired WhatsApp hand-off, a product tap when
 * DealsList yields a route, or a plain card. The sign-in sheet's visibility is held in saveable
 * state, set by the bar's pill and cleared on dismiss.
 */
package it.selvitro.customer.features.deals

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.customer.R
import it.selvitro.customer.api.DealCard
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.LinkOpener
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.ProductRoute
import it.selvitro.customer.app.Strings
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSignInPill
import it.selvitro.customer.design.BkSubScreenBar
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.SignInContext
import it.selvitro.customer.features.auth.SignInEntry
import it.selvitro.customer.features.system.ErrorStateScreen
import it.selvitro.customer.features.system.LoadState

import java.time.Instant

import kotlinx.coroutines.delay

/**
 * Customer Deals screen: live deal cards, each tapping to the product page.
 */
@Composable
fun DealsScreen(onBack: () -> Unit, onProduct: (ProductRoute) -> Unit) {
    val graph = LocalAppGraph.current
    val locale = graph.appState.locale
    // The initializer runs only when no view model exists yet for this owner, so the graph is
    // captured from the first composition that creates it.
    val vm: DealsViewModel = viewModel {
        DealsViewModel(graph)
    }
    // Keyed on locale, so load runs on first composition and again whenever the locale changes;
    // the retry below reuses the same current locale.
    LaunchedEffect(locale) { vm.load(locale) }
    // A minute clock so countdowns tick without a reload.
    var now by remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, so the loop starts once and stops only when the effect leaves composition.
    // The first tick comes 60 seconds after entry, so until then now is the time of first
    // composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            now = Instant.now()
        }
    }
    StatusBarIcons(false)
    // The sign-in pill opens the sign-in sheet.
    var showSignIn by rememberSaveable { mutableStateOf(false) }
    // Read here because stringResource is composable and cannot be called inside the
    // non-composable semantics block below.
    val loadingLabel = stringResource(R.string.common_loading)
    Column(
        modifier = Modifier.fillMaxSize().background(BkColor.screen).testTag("screen.deals"),
    ) {
        // The trailing slot holds the sign-in pill.
        BkSubScreenBar(
            title = stringResource(R.string.explore_deals),
            onBack = onBack,
            backTint = BkColor.ink,
            trailing = { BkSignInPill { showSignIn = true } },
        )
        // weight(1f) gives the box all height left under the bar, so the centered spinner and the
        // error screen fill the remaining space.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            when (val s = vm.model.state) {
                // Idle shares the spinner with Loading, so the screen never shows a blank area
                // before the first load begins.
                LoadState.Idle, LoadState.Loading -> CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .semantics { contentDescription = loadingLabel }
                        .testTag("deals.loading"),
                    color = BkColor.azure,
                )
                is LoadState.Failed -> ErrorStateScreen(error = s.error, onRetry = { vm.load(locale) })
                is LoadState.Loaded -> DealsContent(s.value, now, onProduct)
            }
        }
    }
    // Visibility comes only from showSignIn; onDismiss resets it so a later pill tap can open the
    // sheet again.
    SignInEntry(visible = showSignIn, context = SignInContext.Sheet, onDismiss = { showSignIn = false })
}

@Composable
private fun DealsContent(deals: List<DealCard>, now: Instant, onProduct: (ProductRoute) -> Unit) {
    val graph = LocalAppGraph.current
    val openLink = rememberLinkOpener()
    val strings = rememberStrings()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = BkCustomer.Spacing.l)
            .padding(top = BkCustomer.Spacing.s, bottom = BkCustomer.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
    ) {
        // With an empty list only this state shows, because the loop below draws nothing and the
        // note is skipped.
        if (deals.isEmpty()) DealsEmpty()
        // Computed once for the whole list and read by position, so it must hold at least one
        // entry per deal in the same order as deals.
        val shownImages = DealsList.shownImages(deals)
        deals.forEachIndexed { index, d ->
            val route = DealsList.route(d, now)
            val image = shownImages[index]
            // Expiry is tested first, so an expired deal never gets onTap even when
            // DealsList.route returns a route for it.
            when {
                DealsList.isExpired(d, now) -> DealListCard(
                    deal = d,
                    now = now,
                    image = image,
                    // Expired deals keep their card, with a WhatsApp hand-off instead of a tap.
                    onAskNextDate = { openWhatsapp(openLink, graph, d, strings) },
                )
                // route is a local val, so the non-null check smart-casts it and the lambda
                // captures that non-null value.
                route != null -> DealListCard(deal = d, now = now, image = image, onClick = { onProduct(route) })
                else -> DealListCard(deal = d, now = now, image = image)
            }
        }
        // The trailing not-combinable note.
        if (deals.isNotEmpty()) {
            Text(
                text = stringResource(R.string.explore_deal_not_combinable),
                style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
                modifier = Modifier.fillMaxWidth().padding(top = BkCustomer.Spacing.s),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** The expired CTA: WhatsApp hand-off with a prefilled ask message. */
private fun openWhatsapp(opener: LinkOpener, graph: AppGraph, deal: DealCard, strings: Strings) {
    // When content or support is null, a null URL is passed on to opener.whatsapp together with
    // the prefilled message.
    val support = graph.appState.content?.support
    opener.whatsapp(support?.whatsappUrl, DealsList.askMessage(deal, strings))
}

@Composable
private fun DealsEmpty() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp).testTag("deals.empty"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null content description marks the icon as decorative; the text below carries the
        // meaning for accessibility.
        Icon(Icons.Outlined.LocalOffer, null, tint = BkColor.faint, modifier = Modifier.size(40.dp))
        Text(
            text = stringResource(R.string.explore_deals_empty),
            style = TextStyle(
                color = BkColor.ink,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
            ),
            textAlign = TextAlign.Center,
        )
    }
}
