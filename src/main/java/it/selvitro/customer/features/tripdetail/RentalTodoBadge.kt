/*
 * The amber "documents to do" pill a rental trip card shows while the renter still has documents
 * to upload before pickup.
 */
package it.selvitro.customer.features.tripdetail

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import it.selvitro.customer.R
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkStatusPill
import it.selvitro.customer.design.PillTone

/** Nothing unless [trip] still has rental documents to upload. */
@Composable
fun RentalTodoBadge(trip: TripSummary, s: Strings) {
    if (!trip.rentalDocumentsTodo) return
    BkStatusPill(s.get(R.string.rc_docs_missing), Modifier.testTag("trips.rentalTodo"), tone = PillTone.Amber)
}
