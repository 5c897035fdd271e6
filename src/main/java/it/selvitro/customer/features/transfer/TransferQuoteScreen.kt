/*
 * The transfer quote form: the places, the date, time, passengers and luggage, the priced vehicle
 * classes, the add-ons and ride details, and a bottom bar that hands the request to the drivers
 * screen. Every value lives in the view model's TransferQuoteModel; the screen only reads it and
 * sends taps back. Whenever the route, slot, passengers or luggage change, the effects below
 * price both vehicle classes, reload the operators preview and the add-ons catalogue. The field
 * sheets and the add-on dialogs are composed alongside the form and open from vm.picking and
 * vm.editor.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.TransferQuote
import it.selvitro.customer.api.Vehicle
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.form.FormBottomBar
import it.selvitro.customer.features.form.FormButton
import it.selvitro.customer.features.form.FormNavBar
import it.selvitro.customer.features.form.FormStepHeader
import it.selvitro.customer.features.form.StatusLine
import it.selvitro.customer.features.system.valueOrNull
import it.selvitro.customer.format.Money
import kotlinx.coroutines.delay

/**
 * The quote form of [model]. [onOpenDrivers] runs once a submission is accepted; [onOpenProduct]
 * opens a tour offered along the way, by slug.
 */
@Composable
fun TransferQuoteScreen(
    model: TransferQuoteViewModel,
    onBack: () -> Unit,
    onOpenDrivers: () -> Unit,
    onOpenProduct: (String) -> Unit,
) {
    val graph = LocalAppGraph.current
    val strings = rememberStrings()
    val quote = model.model

    // A language switch reloads the places in the new language.
    val locale = graph.appState.locale
    LaunchedEffect(locale) { model.syncLocale(locale) }

    // Every field the prices depend on keys these effects, so an edit reprices the classes and
    // refreshes the preview and the add-ons for the new request.
    LaunchedEffect(quote.from, quote.to, quote.date, quote.time, quote.pax, quote.largeLuggage) {
        model.loadPreview()
        model.loadAddons()
        if (!quote.canQuote) return@LaunchedEffect
        // Debounced like the preview: a burst of edits prices only the last one. A newer key
        // cancels this effect, and quote() then resets its state to Idle.
        delay(350)
        quote.quote(graph.api)
    }

    // The drivers outcome is consumed before navigating, so coming back does not re-open them.
    LaunchedEffect(model.outcome) {
        if (model.outcome == QuoteOutcome.DRIVERS) {
            model.consumeOutcome()
            onOpenDrivers()
        }
    }

    Column(Modifier.fillMaxSize().background(BkColor.screen).testTag("screen.transferQuote")) {
        FormNavBar(title = stringResource(R.string.transferlive_home_eyebrow), onBack = onBack)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = BkCustomer.Spacing.page, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            FormStepHeader(step = 1, title = stringResource(R.string.form_transfer_s1))
            TransferPlacesCard(quote, enabled = true, onPick = { model.picking = it })
            TransferDetailsCard(quote, enabled = true)

            val priced: TransferQuote? = quote.state.valueOrNull
            // The night banner shows once the asked class is priced and the slot is a night one.
            if (priced != null && (priced.surchargeApplied == true || model.preview?.night == true)) {
                TransferNightBanner(priced)
            }
            // Both classes, each with its own price when it could be priced for this request.
            if (quote.quotes.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    for (vehicle in Vehicle.entries) {
                        VehicleClassCard(
                            vehicle = vehicle,
                            quote = quote.quotes[vehicle],
                            isSelected = vehicle == quote.pricedVehicle,
                            isSelectable = quote.isSelectable(vehicle),
                            isRecommended = quote.isRecommended(vehicle),
                            modifier = Modifier.testTag("transfer.vehicle.${vehicle.name.lowercase()}"),
                            onSelect = {},
                        )
                    }
                }
            }
            if (priced != null && priced.deposit != null) TransferDepositCard(priced)
            // The operators preview: how many drivers serve this slot, and from what price.
            model.preview?.let { preview ->
                val summary = TransferLiveCopy.vehicleSummary(preview, preview.requiredVehicle)
                val line = listOfNotNull(
                    TransferLiveCopy.driversCount(preview.operators.size, strings),
                    summary?.let { strings.get(R.string.tours_short_header_from, Money.eur(it.fromTotal, strings.language)) },
                ).joinToString(" · ")
                StatusLine(
                    Icons.Outlined.DirectionsCar,
                    line,
                    iconTint = BkColor.azure,
                    modifier = Modifier.testTag("transfer.preview"),
                )
            }

            TransferAddonsSection(model, onTour = onOpenProduct)
            TravelDetailsSection(model)
            AddonsSummaryCard(quote.extras)
            if (!quote.canQuote && quote.from != null && quote.to != null) {
                Text(
                    stringResource(R.string.transfer_choose_place),
                    style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
                )
            }
        }
        FormBottomBar {
            FormButton(
                label = stringResource(R.string.transferlive_home_cta),
                onClick = model::submit,
                modifier = Modifier.weight(1f).testTag("transfer.submit"),
                enabled = quote.canQuote,
            )
        }
    }

    model.picking?.let { side ->
        TransferLocationSheet(model, side, onDismiss = { model.picking = null })
    }
    if (model.editor == TransferQuoteViewModel.AddonEditor.STOP) {
        TransferStopSheet(
            model,
            onTour = { slug ->
                model.editor = null
                onOpenProduct(slug)
            },
            onDismiss = { model.editor = null },
        )
    }
    TransferAddonDialogs(model)
}
