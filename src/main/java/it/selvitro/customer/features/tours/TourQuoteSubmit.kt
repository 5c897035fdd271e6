/*
 * Maps both the API reply and any thrown exception into one TourQuoteOutcome, clears busy, and
 * then routes that outcome either to the sheet's Compose states or to onOutcome.
 */
package it.selvitro.customer.features.tours

import androidx.compose.runtime.MutableState
import it.selvitro.customer.api.TourQuoteRequest
import it.selvitro.customer.api.TourQuoting
import it.selvitro.customer.app.AppGraph
import java.util.concurrent.CancellationException

/**
 * Invia la richiesta di preventivo e riporta l'esito: problemi di validazione,
 * data troppo vicina ed errori restano nel foglio, gli altri esiti vanno a `onOutcome`.
 */
suspend fun submitTourQuote(
    graph: AppGraph,
    request: TourQuoteRequest,
    onOutcome: (TourQuoteOutcome) -> Unit,
    busy: MutableState<Boolean>,
    shownProblems: MutableState<Set<TourQuoteForm.Problem>>,
    message: MutableState<TourQuoteOutcome?>,
) {
    val outcome = try {
        // If the account API does not implement TourQuoting, the exception thrown here is caught
        // below and becomes an outcome like any other failure.
        val sent = graph.accountApi as? TourQuoting
            ?: throw IllegalStateException("tour quote non disponibile")
        TourQuoteOutcome.of(sent.requestTourQuote(request))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, and in that case busy is left
        // unchanged.
        throw e
    } catch (e: Exception) {
        TourQuoteOutcome.of(e)
    }
    busy.value = false
    when (outcome) {
        is TourQuoteOutcome.Invalid -> {
            // A null problem yields an empty set.
            shownProblems.value = setOfNotNull(outcome.problem)
            message.value = outcome
        }
        TourQuoteOutcome.TooClose, TourQuoteOutcome.Failed -> message.value = outcome
        else -> onOutcome(outcome)
    }
}
