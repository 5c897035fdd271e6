package it.selvitro.customer.features.product

import it.selvitro.customer.app.AppGraph

/** Loads the days of the given months through the app's catalog loader. */
internal suspend fun loadDaysForMonths(model: TourRequestModel, graph: AppGraph, months: List<String>) =
    model.loadDays(graph.api, months)
