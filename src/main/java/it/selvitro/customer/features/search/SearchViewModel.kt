/*
 * Keeps the search state for the screen and decides when to run the search again. Every request
 * goes through the shared SearchModel with the API as Searching. The screen calls
 * syncDeparture and syncLocale on each read, and the view model compares each value with the last
 * one it saw. A search runs again only when a value has changed and the query is long enough.
 * Typing goes through queryDidChange, while submitting, picking and retrying launch in
 * viewModelScope.
 */
package it.selvitro.customer.features.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.selvitro.customer.app.AppGraph
import kotlinx.coroutines.launch

/**
 * ViewModel della ricerca: tiene il [SearchModel] e lo rilancia quando cambiano
 * la query, l'aeroporto di partenza o la lingua.
 */
class SearchViewModel(
    private val graph: AppGraph,
    initialQuery: String,
) : ViewModel() {

    /**
     * The departure lambda reads graph.departure on each call, so the model always gets the
     * current slug rather than one fixed at construction.
     */
    val model = SearchModel(
        scope = viewModelScope,
        recents = RecentSearches(graph.prefs),
        initialQuery = initialQuery,
        from = { graph.departure.current?.slug },
    )

    /**
     * L'ultimo aeroporto di riferimento visto, per slug. Confrontarlo a ogni read
     * evita di cablare un ascolto: un cambio di partita, dovunque avvenga, fa
     * ripartire la ricerca.
     */
    private var departure: String? = graph.departure.current?.slug

    /** La lingua di cui l'ultimo giro è partito: stesso criterio del riferimento. */
    private var locale: String? = null

    /**
     * This depends on model being initialised above, because property initialisers and init blocks
     * run in the order they are written.
     */
    init {
        // La navigazione può spedire una query già scritta: parte subito, senza debounce.
        if (model.isQueryLongEnough) model.queryDidChange(graph.api, delayMs = 0)
    }

    /**
     * Chiamata a ogni read: riallinea le ricerche al riferimento corrente.
     * Un aeroporto è un contesto, non una preferenza della pagina.
     */
    fun syncDeparture(slug: String?) {
        // If the slug matches, nothing happens, so reads that repeat the same value, including
        // null, start no new search.
        if (slug == departure) return
        departure = slug
        if (model.isQueryLongEnough) retry()
    }

    fun onQueryChange(text: String) {
        // If the text is unchanged, no new queryDidChange runs.
        if (text == model.query) return
        model.query = text
        model.queryDidChange(graph.api)
    }

    fun submit() {
        // Submit is a suspend call, so it is launched in viewModelScope, which cancels it when the
        // view model is cleared.
        viewModelScope.launch { model.submit(graph.api) }
    }

    /** Scegliere un suggerimento equivale a scriverlo e inviarlo. */
    fun pick(text: String) {
        // The query is set directly without going through queryDidChange, so the debounced path is
        // skipped and only the submit runs.
        model.query = text
        submit()
    }

    /**
     * Chiamata a ogni read, come [syncDeparture]: cambiare lingua rifà la
     * ricerca. La prima lettura *stabilisce* il riferimento e non riparte
     * nulla: la query l'ha già avviata `init`.
     */
    fun syncLocale(newLocale: String) {
        val previous = locale
        locale = newLocale
        // The first call finds locale still null, so it only records the value; for example, "it"
        // and then "en" retries, while "it" and then "it" does nothing.
        if (previous != null && previous != newLocale && model.isQueryLongEnough) retry()
    }

    /** Rifà la ricerca con la query corrente. */
    fun retry() {
        // Each call launches a separate coroutine, and the view model does not cancel earlier
        // ones.
        viewModelScope.launch { model.run(graph.api) }
    }
}
