package it.selvitro.customer.features.product

import androidx.compose.runtime.MutableState

import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.transfer.VerticalTenderModel

/** Starts the tender step for the current request. */
internal suspend fun startTenderStep(
    model: TourRequestModel,
    graph: AppGraph,
    tender: VerticalTenderModel,
    strings: Strings,
    close: () -> Unit,
    step: MutableState<Int>,
    tenderAfterSignIn: MutableState<Boolean>,
    signInShown: MutableState<Boolean>
) = tenderStartBlock(model, graph, tender, strings, close, step, tenderAfterSignIn, signInShown)
