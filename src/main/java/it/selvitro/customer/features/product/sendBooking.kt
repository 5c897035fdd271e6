package it.selvitro.customer.features.product

import androidx.compose.runtime.MutableState

import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.payments.PaymentLauncher

/** Submits the current request. */
internal suspend fun sendBooking(
    model: TourRequestModel,
    graph: AppGraph,
    launcher: PaymentLauncher,
    signInShown: MutableState<Boolean>
) = submit(model, graph, launcher, signInShown)
