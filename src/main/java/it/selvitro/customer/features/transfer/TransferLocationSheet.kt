/*
 * Presents a tall bottom sheet where the user picks the start or end location of a transfer quote.
 * TransferLocationSheet reads the view model's model on each recomposition and branches on the
 * state of its locations list. A tapped row goes back to the view model through choose, with
 * the side it was picked for. The search text is saveable state owned by the sheet:
 * SearchField edits it, and the Loaded branch passes it, with the opposite end's slug, to
 * TransferCopy.filterLocations to build the visible rows. When no locations exist at all,
 * EmptyList offers a WhatsApp support link instead.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.LocationOff
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.TransferLocation
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.features.system.ErrorStateScreen

/**
 * Modal chooser for one end of a transfer: a searchable list of locations, a retry card
 * when loading fails, and an empty state that offers help over WhatsApp.
 */
@Composable
fun TransferLocationSheet(vm: TransferQuoteViewModel, side: TransferSide, onDismiss: () -> Unit) {
    // The model is read fresh on every recomposition, so a pick made through the view model shows
    // up as the check mark once the model changes.
    val quote = vm.model
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping at a half-expanded state first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // rememberSaveable keeps the typed query through configuration changes such as rotation, but
    // it starts empty each time the sheet enters composition again.
    var query by rememberSaveable { mutableStateOf("") }
    // This is the location already chosen for this side, or null. It is used only to mark the
    // selected row, compared by slug.
    val current = if (side == TransferSide.FROM) quote.from else quote.to
    // The opposite end can't be picked for this side.
    val disallowed = if (side == TransferSide.FROM) quote.to else quote.from
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = BkColor.screen,
    ) {
        // fillMaxHeight(0.92f) caps the sheet content at 92% of the available height. The
        // weight(1f) branch below takes whatever the title and search field leave over.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.92f)
                    .testTag("sheet.locations"),
        ) {
            Text(
                stringResource(if (side == TransferSide.FROM) R.string.transfer_from else R.string.transfer_to),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp, bottom = 12.dp)
                        .semantics { heading() },
                textAlign = TextAlign.Center,
                style = TextStyle(color = BkColor.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
            )
            // The search field is shown in every list state, so a typed query survives a failed
            // load followed by a retry.
            SearchField(
                query = query,
                onChange = { query = it },
                modifier = Modifier.padding(horizontal = BkCustomer.Spacing.L).padding(bottom = BkCustomer.Spacing.S),
            )
            // Each of the four branches uses weight(1f), so whichever one is active fills the rest
            // of the column under the search field.
            when (val list = quote.locationsList) {
                is TransferQuoteModel.LocationsList.Failed ->
                    ErrorStateScreen(
                        error = list.error,
                        onRetry = vm::retryLocations,
                        modifier = Modifier.weight(1f),
                    )

                TransferQuoteModel.LocationsList.Loading -> {
                    // stringResource is composable, so the label is resolved here rather than
                    // inside the semantics block, which is not a composable scope.
                    val loadingLabel = stringResource(R.string.common_loading)
                    Box(
                        modifier =
                            Modifier.fillMaxWidth().weight(1f).semantics {
                                contentDescription = loadingLabel
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = BkColor.azure)
                    }
                }

                // Empty is the state where there are no locations at all. A search that matches
                // nothing is handled inside the Loaded branch instead, where the search field can
                // still be edited.
                TransferQuoteModel.LocationsList.Empty -> EmptyList(Modifier.weight(1f))
                TransferQuoteModel.LocationsList.Loaded -> {
                    // The filtered list is recomputed on every recomposition, with no remember.
                    // The opposite end's slug is passed, or null when that end is still unset.
                    val filtered = TransferCopy.filterLocations(quote.locations, query, disallowed?.slug)
                    LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        // Keying by slug keeps row identity stable as the filter changes. Slugs
                        // must be unique within the filtered list, because LazyColumn throws on
                        // duplicate keys.
                        items(filtered, key = { it.slug }) { location ->
                            LocationRow(location, selected = location.slug == current?.slug) {
                                // The view model sets the tapped location on this side and closes
                                // the picker; this lambda does not dismiss the sheet itself.
                                vm.choose(location, side)
                            }
                            // A divider follows every row, including the last one. Its start inset
                            // is Spacing.L plus 12.dp.
                            HorizontalDivider(
                                modifier =
                                    Modifier.padding(
                                        start = BkCustomer.Spacing.L + 12.dp,
                                        end = BkCustomer.Spacing.L,
                                    ),
                                thickness = BkCustomer.Size.hairline,
                                color = BkColor.line,
                            )
                        }
                        // The no-match message appears only while the list is Loaded and the
                        // filter returns nothing. It shows the trimmed query, so typing "  abc "
                        // displays "abc".
                        if (filtered.isEmpty()) {
                            item {
                                Text(
                                    stringResource(R.string.search_empty, query.trim()),
                                    modifier = Modifier.fillMaxWidth().padding(BkCustomer.Spacing.XL),
                                    textAlign = TextAlign.Center,
                                    style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                                )
                            }
                        }
                        // The footer is always the last item, whether it follows rows or the
                        // no-match message; it keeps the list clear of the navigation bar.
                        item { Box(Modifier.navigationBarsPadding()) }
                    }
                }
            }
        }
    }
}

/**
 * This field is stateless: the caller owns the query and receives every edit through onChange,
 * including an empty string when the field is cleared.
 */
@Composable
private fun SearchField(query: String, onChange: (String) -> Unit, modifier: Modifier) {
    // The same shape is passed to both background and border so that the fill and the outline
    // share their rounded corners.
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    val searchLabel = stringResource(R.string.transfer_search_places)
    val clearLabel = stringResource(R.string.common_clear)
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = BkCustomer.Size.minTouch)
                .background(BkColor.card, shape)
                .border(1.dp, BkColor.line, shape)
                .padding(start = 12.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Search,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = BkColor.muted,
        )
        // The placeholder and the text field are stacked in one Box aligned at TopStart, so the
        // placeholder sits where typed text would begin.
        Box(
            modifier = Modifier.weight(1f).padding(vertical = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder shows only when the query is exactly empty, so even a single typed
            // space hides it.
            if (query.isEmpty()) Text(searchLabel, style = TextStyle(color = BkColor.faint, fontSize = 16.sp))
            // Capitalization and autocorrect are off so place names reach the filter exactly as
            // typed. The search label is set as the content description because the visual
            // placeholder disappears once text is entered.
            BasicTextField(
                value = query,
                onValueChange = onChange,
                singleLine = true,
                textStyle = TextStyle(fontSize = 16.sp, color = BkColor.ink),
                cursorBrush = SolidColor(BkColor.azure),
                keyboardOptions =
                    KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Search,
                    ),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = searchLabel }
                        .testTag("transfer.locations.search"),
            )
        }
        // The clear button exists only while there is text. Its box is minTouch square, so the
        // touch target is larger than the 20.dp icon inside it.
        if (query.isNotEmpty()) {
            Box(
                modifier =
                    Modifier
                        .size(BkCustomer.Size.minTouch)
                        .clickable(role = Role.Button) { onChange("") }
                        .semantics { contentDescription = clearLabel },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Cancel,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = BkColor.faint,
                )
            }
        }
    }
}

/**
 * This draws one selectable location row. A click is forwarded unchanged to onClick, and selected
 * controls both the check icon and the accessibility state.
 */
@Composable
internal fun LocationRow(location: TransferLocation, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = BkCustomer.Size.minTouch)
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { this.selected = selected }
                .testTag("location.${location.slug}")
                .padding(horizontal = BkCustomer.Spacing.L, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.M),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                location.name,
                style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            )
            // The region line is omitted when region is null or blank, so a region of "  " renders
            // nothing.
            location.region?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
            }
        }
        if (selected) {
            Icon(
                Icons.Outlined.Check,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = BkColor.azure,
            )
        }
    }
}

/**
 * This is the fallback shown when the catalogue has no locations. It is scrollable and ends with a
 * support button.
 */
@Composable
private fun EmptyList(modifier: Modifier) {
    // The app graph and the prefill text are read during composition because the onClick lambda
    // below is not a composable scope.
    val graph = LocalAppGraph.current
    val link = rememberLinkOpener()
    val prefill = stringResource(R.string.support_whatsapp_prefill)
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = BkCustomer.Spacing.L)
                .padding(top = BkCustomer.Spacing.XL)
                .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.M),
    ) {
        Icon(
            Icons.Outlined.LocationOff,
            contentDescription = null,
            modifier = Modifier.size(38.dp),
            tint = BkColor.faint,
        )
        Text(
            stringResource(R.string.transfer_locations_empty_title),
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
            style = TextStyle(color = BkColor.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold),
        )
        Text(
            stringResource(R.string.transfer_locations_empty_message),
            textAlign = TextAlign.Center,
            style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
        )
        BkIconButton(
            text = stringResource(R.string.search_ask_whatsapp),
            look = IconButtonLook.Outline(BkColor.ink, BkColor.ink, null),
            onClick = { link.whatsapp(graph.appState.content?.support?.whatsappUrl, prefill) },
            modifier =
                Modifier
                    .widthIn(max = 320.dp)
                    .padding(top = BkCustomer.Spacing.S)
                    .testTag("transfer.locations.whatsapp"),
            height = 50.dp,
        ) {
            Icon(Icons.AutoMirrored.Outlined.Chat, contentDescription = null)
        }
    }
}
