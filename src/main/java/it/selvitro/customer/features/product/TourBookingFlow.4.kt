/*
 * Builds the bottom bar of a tour request's date step and starts the loading of tour months. The
 * bar shows a starting price with a unit label and a continue button, all read from
 * TourRequestModel and the product's ProductDetail each time it is composed. Month loading runs
 * apart from the bar, inside a coroutine scope that the caller supplies.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.customer.R
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.form.FormColors
import it.selvitro.customer.features.form.FormButton
import it.selvitro.customer.features.form.TourFormRules
import it.selvitro.customer.format.Money
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers that start the month loading and the bottom bar with the price and continue button.
private fun launchMonthsLoad(
    scope: CoroutineScope, model: TourRequestModel, graph: AppGraph, months: List<DateHint>,
) {
    // The launched Job is not kept, so the load can only be cancelled by cancelling the scope, and
    // this call returns before the months arrive.
    scope.launch { model.loadTourMonths(graph, months) }
}


/**
 * The price is worked out in order: vehicle price first, then the model's tiers, then the
 * product's group tiers, with the unit price also passed to TourFormRules.fromPrice.
 */
@Composable
private fun ColumnScope.WhenStepBottomBar(
    strings: Strings, model: TourRequestModel,
    detail: ProductDetail, onContinue: () -> Unit,
) {
    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A chosen vehicle fixes the price; otherwise the lowest tier price is shown.
        val vehicle = model.vehicle
        val from = if (vehicle != null) {
            vehicle.price
        } else {
            TourFormRules.fromPrice(
                model.tiers.ifEmpty {
                    // Group tiers are a fallback only when the model has no tiers and neither an
                    // operator card nor ncc is set. Otherwise an empty list is passed.
                    detail.groupTiers.takeIf { model.operatorCard == null && model.ncc == null }.orEmpty()
                },
                model.unitPrice,
            )
        }
        // With a null price the whole price column is left out, but the continue button is still
        // shown.
        if (from != null) {
            Column(Modifier.testTag("tour.from")) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
                    Text(
                        stringResource(R.string.form_from_price),
                        style = TextStyle(color = FormColors.grey, fontSize = 15.sp),
                    )
                    Text(
                        Money.eur(from, strings.language),
                        style = TextStyle(color = FormColors.navy, fontSize = 24.sp, fontWeight = FontWeight.Bold),
                    )
                }
                Text(
                    stringResource(
                        if (model.ncc != null) {
                            R.string.tours_ncc_per_car
                        } else if (model.perPerson) {
                            R.string.form_tour_per_person
                        } else {
                            R.string.form_tour_per_group
                        },
                    ),
                    style = TextStyle(color = FormColors.grey, fontSize = 14.sp),
                )
            }
        }
        // Weight 1 lets the button fill the row width left after the price column. It stays
        // disabled until a date is chosen.
        FormButton(
            label = stringResource(R.string.form_continue),
            onClick = onContinue,
            modifier = Modifier
                .weight(1f)
                .testTag("tour.continue1"),
            navy = true, enabled = model.date != null,
        )
    }
}
