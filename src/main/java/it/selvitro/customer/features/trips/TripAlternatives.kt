/*
 * Gates the alternatives call to action on a trip card with three checks in order (vertical, then
 * status, then start date), each returning false as soon as it fails. It keeps no state, and
 * `today` defaults to the current calendar key.
 */
package it.selvitro.customer.features.trips

import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.format.CalendarDay
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.TripAlternativesLoading
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.ProductRoute
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.features.explore.ProductRow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Decides whether a trip card offers the "search alternatives" call to action.
 *
 * Only boat and tour trips qualify, and only when the request ended unmet (declined or
 * expired). Pure logic over a [TripSummary.status] and date.
 */
object TripAlternatives {
    /** The only verticals this CTA applies to. */
    private val verticals: Set<TripSummary.Vertical> = setOf(TripSummary.Vertical.BOAT, TripSummary.Vertical.TOUR)

    /** Outcomes that mean the customer's original choice could not be honoured, so they
     *  should be pointed at alternatives. */
    private val closed: Set<TripSummary.Status> = setOf(TripSummary.Status.DECLINED, TripSummary.Status.EXPIRED)

    /**
     * The card carries the alternatives action iff:
     * - it's a boat / tour trip,
     * - its status is declined / expired, and
     * - it has a start date that is today or later (compared as `YYYY-MM-DD` keys).
     */
    fun shows(trip: TripSummary, today: String = CalendarDay.todayKey()): Boolean {
        if (trip.vertical !in verticals) return false
        if (trip.status !in closed) return false
        // Compares the date strings as text, which matches calendar order for zero-padded
        // YYYY-MM-DD keys. A null start date yields false, so undated trips never show the action.
        return trip.startDate?.let { it >= today } ?: false
    }
}

/*
 * Shows a bottom sheet of product alternatives for one trip, fetched once per trip reference
 * through the account API and shown as a spinner, an empty or error message, or a list of tappable
 * product rows. The load effect writes into two pieces of remembered state, and the sheet body
 * re-renders from them. Tapping a row starts the sheet's hide animation, then navigates to that
 * product, and reports dismissal only after the hide has finished.
 */
// Alternatives to a past trip as a sheet. The account API returns
// ready-to-render [ProductCard]s for the trip; tapping one closes the sheet
// and opens the product page.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TripAlternativesSheet(
    trip: TripSummary,
    s: Strings,
    onRoute: (ProductRoute) -> Unit,
    onDismiss: () -> Unit,
) {
    val graph = LocalAppGraph.current
    // Skipping the partially expanded state makes the sheet open straight to full height, and the
    // hide call in close collapses it fully.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()

    // null while loading, [] when there are no alternatives or loading failed
    // (a failure additionally shows the generic error text).
    val cards = remember(trip.ref) { mutableStateOf<List<ProductCard>?>(null) }
    // Both states are keyed on trip.ref like the effect below, so switching trips resets the sheet
    // to the loading state.
    val failed = remember(trip.ref) { mutableStateOf(false) }
    LaunchedEffect(trip.ref) {
        // If the API object does not implement the loading interface, loader is null and the list
        // ends up empty without setting failed, so the empty text is shown rather than the error
        // text.
        val loader = graph.accountApi as? TripAlternativesLoading
        cards.value = try {
            loader?.tripAlternatives(trip.ref) ?: emptyList()
        } catch (e: CancellationException) {
            // Rethrowing cancellation lets the effect stop cleanly when the sheet leaves
            // composition or trip.ref changes, instead of being shown as a load failure.
            throw e
        } catch (_: Exception) {
            // failed is set before cards leaves null, so the first non-loading render already
            // picks the error text.
            failed.value = true
            emptyList()
        }
    }

    // Hides the sheet, then reports the dismissal.
    val close: () -> Unit = remember(scope, sheetState, onDismiss) {
        {
            // invokeOnCompletion runs whether hide completes or is cancelled, so onDismiss is
            // always reported once the launched job ends.
            scope.launch { sheetState.hide() }
                .invokeOnCompletion { onDismiss() }
        }
    }

    // Swipe and scrim dismissals are already animated by the sheet itself, so onDismissRequest
    // calls onDismiss directly rather than going through close.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = BkColor.screen,
    ) {
        // The column scrolls itself, so a long list of cards stays reachable inside the fully
        // expanded sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .testTag("sheet.tripAlternatives")
                .padding(
                    start = BkCustomer.Spacing.page,
                    end = BkCustomer.Spacing.page,
                    bottom = BkCustomer.Spacing.l,
                ),
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        ) {
            Text(
                text = s.get(R.string.trips_alternatives_title),
                style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold),
                modifier = Modifier.semantics { heading() },
            )
            Text(
                text = s.get(R.string.trips_alternatives_subtitle),
                style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
            )

            // Reading the state once into a local gives the null and empty checks below a single
            // consistent value.
            val loaded = cards.value
            if (loaded == null) {
                Box(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = BkColor.azure) }
            } else if (loaded.isEmpty()) {
                Text(
                    text = s.get(
                        if (failed.value) R.string.auth_error_generic
                        else R.string.trips_alternatives_empty,
                    ),
                    style = TextStyle(color = BkColor.ink, fontSize = 16.sp),
                    modifier = Modifier.padding(vertical = BkCustomer.Spacing.m)
                        .testTag("tripAlternatives.empty"),
                )
            } else {
                loaded.forEach { card ->
                    BkCustomerCard(Modifier.fillMaxWidth(), 0.dp) {
                        // onRoute runs right after close starts the hide animation without waiting
                        // for it, so navigation begins while onDismiss still fires later, once
                        // hiding completes.
                        ProductRow(
                            card = card,
                            onClick = {
                                close()
                                onRoute(ProductRoute(card.kind.wire, card.slug))
                            },
                            modifier = Modifier.testTag("tripAlternatives.${card.slug}"),
                        )
                    }
                }
            }
        }
    }
}
