/*
 * Renders the search screen's idle state, shown before a query is typed: a muted hint line, then
 * any recent searches as wrapping chips. Tapping a chip passes its exact string back through the
 * callback, so the caller decides what a pick does.
 */
package it.selvitro.customer.features.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer

/** Contenuto quando non c'è una query: suggerimento + ricerche recenti. */
@Composable
private fun Idle(recents: List<String>, onPick: (String) -> Unit) {
    // The column scrolls vertically so a long list of chips stays reachable, and its children sit
    // 20dp apart.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The hint is inset 8dp further than the page margin that the chip row uses.
        androidx.compose.material3.Text(
            text = stringResource(R.string.search_hint),
            modifier = Modifier.padding(horizontal = BkCustomer.Spacing.page + 8.dp),
            style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
        )
        // With an empty list, the whole section, header included, is left out and only the hint
        // shows.
        if (recents.isNotEmpty()) {
            SearchSection(stringResource(R.string.search_recent)) {
                FlowRow(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = BkCustomer.Spacing.page),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each chip's test tag embeds the raw string, so two equal recents share a
                    // tag.
                    recents.forEach { r ->
                        SearchChip(r, { onPick(r) }, Modifier.testTag("search.recent.$r"), true)
                    }
                }
            }
        }
    }
}
