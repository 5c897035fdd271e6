/*
 * Process-wide holder that lazily builds a single AppGraph from the Application and exposes it.
 */
package it.selvitro.customer.app

import android.app.Application

/**
 * Graph dell'app customer, condiviso per tutto il processo.
 * Inizializzato da `CustomerApplication.onCreate()`.
 */
object CustomerAppGraph {
    @Volatile
    private var instance: AppGraph? = null

    /**
     * Throws IllegalStateException if read before init.
     */
    val current: AppGraph
        get() = instance ?: error("CustomerAppGraph.init non chiamato")

    fun init(app: Application) {
        // Later calls keep the first graph.
        if (instance == null) instance = AppGraph.create(app)
    }
}
