package it.selvitro.customer.features.tripdetail

import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.api.TripSuggestions
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.ProductRoute
import it.selvitro.customer.app.TenderOffersRoute
import it.selvitro.customer.app.TransferQuoteRoute
import it.selvitro.customer.app.TripDetailRoute

/**
 * Decide dove porta il tap su un viaggio:
 *
 * - `tender` valorizzato → stato attesa-offerte (`TenderOffersRoute`);
 * - altrimenti → dettaglio del viaggio ([`detailRoute`]).
 */
object TripDetailNavigation {

    /** Rotta del dettaglio a partire dal ref del viaggio; lato "return" se l'id ha il suffisso di ritorno. */
    fun detailRoute(trip: TripSummary): TripDetailRoute = TripDetailRoute(
        trip.ref,
        if (trip.id.endsWith(RETURN_SUFFIX)) "return" else null,
    )

    /** Rotta del tap sulla [trip card][it.selvitro.customer.api.TripSummary]. */
    fun cardRoute(trip: TripSummary): Any = trip.tender
        ?.let { TenderOffersRoute(it.jobId) }
        ?: detailRoute(trip)

    /** Suffisso dell'id della tratta di ritorno. */
    private const val RETURN_SUFFIX = "#return"

    /**
     * Rotta interna per il tap su un [`TripSuggestions.Item`]: boat → dettaglio
     * prodotto (per `slug`), tour → idem, transfer → quote. Null se manca lo slug
     * o il transfer, o se il tipo non è noto.
     */
    fun routeFor(item: TripSuggestions.Item): Any? = when (item.kind) {
        "boat" -> item.slug.ifBlank { null }
            ?.let { ProductRoute(ProductKind.BOAT.wire, it) }
        "tour" -> item.slug.ifBlank { null }
            ?.let { ProductRoute(ProductKind.TOUR.wire, it) }
        "transfer" -> item.transfer?.let { t ->
            // Lo slug di partenza si passa solo se non vuoto e se il viaggio non è verso la partenza.
            TransferQuoteRoute(
                t.fromSlug.ifBlank { null }?.takeIf { !TripDetailText.toDeparture(item) },
                t.toSlug,
            )
        }
        else -> null
    }
}
