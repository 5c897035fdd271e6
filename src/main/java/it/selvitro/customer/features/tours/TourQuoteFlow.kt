/*
 * Three independent properties drive the inquiry modal: the chosen tour, a sign-in flag and the
 * sent tender, each recomposing its readers when assigned.
 */
package it.selvitro.customer.features.tours

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.customer.api.TourItem

/** Mutable modal state for the inquiry flow, held as Compose snapshot state. */
class TourQuoteFlow {
    var item by mutableStateOf<TourItem?>(null)
    var signIn by mutableStateOf(false)
    var sent by mutableStateOf<TourQuoteOutcome.Tender?>(null)
}
