/*
 * Compose UI for the transport option of a visit. It has three parts: a card whose toggle, when
 * on, reveals the departure point, trip steps built from the quote, the operator list and a price
 * row; a bottom sheet for picking a departure; and a bottom bar with the total and the booking
 * button. None of these holds state of its own. The card reads `on` and `transport` from the
 * caller and reports taps through onToggle, onChange and onOperator, and the sheet reports a slug
 * through onPick, so the caller must feed new values back for anything to change. Text comes from
 * string resources, and amounts are formatted with Money.eur in the language of the strings
 * helper.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CallMade
import androidx.compose.material.icons.automirrored.outlined.CallReceived
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkRadius
import it.selvitro.customer.R
import it.selvitro.customer.api.TourTransport
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.IconButtonLook
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.format.Money

/**
 * Scheda del trasporto: interruttore «Aggiungi trasporto» e, se acceso, il punto di
 * partenza con «Cambia», i passaggi del viaggio, gli operatori e il prezzo.
 */
@Composable
fun VisitTransportCard(
    transport: TourTransport,
    on: Boolean,
    durationLabel: String?,
    onToggle: (Boolean) -> Unit,
    onChange: () -> Unit,
    onOperator: (String) -> Unit = {},
    pagePadding: Boolean = true,
) {
    val strings = rememberStrings()
    // One shape is shared by the background and the border, so the fill and the outline follow the
    // same rounded corners.
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    // Modifier order matters here. The page padding comes before background, so the card is inset
    // from the screen edges, and the 16dp padding comes after border, so it spaces the content
    // inside the outline. When `on` is true the border grows from 1dp to 1.5dp and turns azure.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = if (pagePadding) BkCustomer.Spacing.page else 0.dp)
            .background(BkColor.card, shape)
            .border(if (on) 1.5.dp else 1.dp, if (on) BkColor.azure else BkColor.line, shape)
            .padding(16.dp)
            .testTag("visit.transport"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // riga dell'interruttore: icona + «Aggiungi trasporto» + switch, tutta tappabile.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .toggleable(value = on, role = Role.Switch, onValueChange = onToggle)
                .testTag("visit.transport.toggle"),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the label text in the same toggleable
            // row already describes the control.
            Icon(
                Icons.Outlined.DirectionsCar,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = BkColor.azure2,
            )
            Text(
                stringResource(R.string.visit_transport_add),
                modifier = Modifier.weight(1f).semantics { heading() },
                style = TextStyle(color = BkColor.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold),
            )
            // onCheckedChange is null, so the Switch is not a tap target of its own. Taps and the
            // switch role come from the row's toggleable modifier, so tapping anywhere in the 48dp
            // row calls onToggle with the negated value.
            Switch(
                checked = on,
                onCheckedChange = null,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = BkColor.ok,
                    checkedBorderColor = BkColor.ok,
                ),
            )
        }

        // Everything below is composed only while the toggle is on. With it off the card shows
        // just the toggle row, even if transport already carries a quote.
        if (on) {
            // punto di partenza, col nome in grassetto, e a destra il pulsante «Cambia».
            val from = transport.from
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(BkColor.card2)
                    .padding(start = 14.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Without a chosen departure the row shows a plain prompt. Otherwise the formatted
                // departure line is shown with only the place name in bold.
                Text(
                    if (from == null) {
                        AnnotatedPlain(stringResource(R.string.visit_transport_choose))
                    } else {
                        buildAnnotatedString {
                            // The resource is formatted with the name, and the name is then
                            // located with indexOf. For example, a formatted line "From Rome"
                            // gives idx 5, so "From " stays plain, "Rome" is bold and the empty
                            // remainder is appended. Only the first occurrence of the name is
                            // styled.
                            val line = strings.get(R.string.visit_transport_from, from.name)
                            val idx = line.indexOf(from.name)
                            append(line.substring(0, idx))
                            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(from.name) }
                            append(line.substring(idx + from.name.length))
                        }
                    },
                    style = TextStyle(color = BkColor.ink, fontSize = 16.sp),
                    modifier = Modifier.weight(1f).padding(vertical = 12.dp)
                        .testTag("visit.transport.from"),
                )
                // clickable comes after clip so the press ripple is rounded. It comes before
                // padding so the padded 10dp by 12dp area is part of the tap target.
                Text(
                    stringResource(R.string.visit_transport_change),
                    style = TextStyle(color = BkColor.azure2, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(role = Role.Button, onClick = onChange)
                        .testTag("visit.transport.change")
                        .padding(horizontal = 10.dp, vertical = 12.dp),
                )
            }

            // i passaggi del viaggio, gli operatori e il prezzo.
            transport.quote?.let { q ->
                q.pickupTime?.let {
                    // The short pickup text is passed to Step both inside the longer title and as
                    // the bold part, so only the time portion of the title is emphasised. The
                    // whole pickup step is skipped when the quote has no pickupTime.
                    val pu = strings.get(R.string.visit_transport_pickup_short, it)
                    Step(
                        Icons.AutoMirrored.Outlined.CallMade,
                        strings.get(R.string.visit_transport_pickup, pu),
                        pu,
                        VisitTransportCopy.travelLine(q, transport.startTime, strings),
                    )
                }
                // in mezzo: con il listino due corse separate, altrimenti l'attesa con la durata.
                if (transport.listino) {
                    // With listino the middle step says the rides are separate. Its sub-line is
                    // fixed text and no part of its title is bold.
                    Step(Icons.Outlined.Schedule, strings.get(R.string.visit_transport_separate),
                        null, strings.get(R.string.visit_transport_separate_sub))
                } else {
                    // A null or blank durationLabel leaves waits null, so the waiting step is
                    // shown without a sub-line rather than with an empty one.
                    val waits = durationLabel?.takeIf { it.isNotBlank() }
                        ?.let { strings.get(R.string.visit_transport_included, it) }
                    Step(Icons.Outlined.Schedule, strings.get(R.string.visit_transport_waits), null, waits)
                }
                // il rientro, con l'orario in grassetto e il veicolo sotto.
                q.returnTime?.let {
                    // The return text uses a different resource depending on listino. The same
                    // string is passed as title and bold, so Step finds it at index 0 and the
                    // whole title is bold, with the vehicle line underneath.
                    val ret = strings.get(
                        if (transport.listino) R.string.visit_transport_return_at
                        else R.string.visit_transport_back,
                        it,
                    )
                    Step(Icons.AutoMirrored.Outlined.CallReceived, ret, ret,
                        VisitTransportCopy.vehicleLine(q.vehicle, strings))
                }
                // gli operatori, ciascuno col suo prezzo; quello del preventivo è bordato.
                if (transport.operators.isNotEmpty()) {
                    // The operators heading and rows are shown only when the list is non-empty.
                    // The same resource doubles as the fallback name for an operator without one.
                    Text(
                        stringResource(R.string.visit_transport_operators),
                        style = TextStyle(color = BkColor.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                    )
                    // An operator counts as taken when its providerId matches the quote's
                    // providerId. Only that row gets the 1.5dp azure border, and the others get a
                    // 0dp transparent one. Tapping any row passes its providerId to onOperator,
                    // and it is up to the caller to change the quote.
                    transport.operators.forEach { op ->
                        val taken = op.providerId == q.providerId
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(BkColor.card2)
                                .border(
                                    if (taken) 1.5.dp else 0.dp,
                                    if (taken) BkColor.azure else Color.Transparent,
                                    RoundedCornerShape(12.dp),
                                )
                                .clickable(role = Role.Button) { onOperator(op.providerId) }
                                .testTag("visit.transport.operator.${op.providerId}")
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // A null operator name falls back to the operators heading text,
                                // so the row never has an empty title.
                                Text(
                                    op.name
                                        ?: stringResource(R.string.visit_transport_operators),
                                    style = TextStyle(
                                        color = BkColor.ink,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    ),
                                )
                                Text(
                                    VisitTransportCopy.operatorLine(op, strings),
                                    style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
                                )
                            }
                            // Amounts of operators whose direct flag is false get a "~ " prefix.
                            // For direct operators the euro amount is shown as formatted.
                            Text(
                                (if (op.direct) "" else "~ ") +
                                    Money.eur(op.total, strings.language),
                                style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                            )
                        }
                    }
                }

                // The separator divides the trip details from the price row and is drawn whenever
                // a quote exists.
                BkSeparator()

                // prezzo: a sinistra il tipo di viaggio e l'etichetta, a destra il delta o «richiesta».
                Row(
                    modifier = Modifier.fillMaxWidth().testTag("visit.transport.price"),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The left label reads as two rides with listino and as the return trip
                        // otherwise.
                        Text(
                            stringResource(
                                if (transport.listino) R.string.visit_transport_two_rides
                                else R.string.visit_transport_return,
                            ),
                            style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                        )
                        // The tag text comes from listino, fixed and indicativeTotal, but its
                        // colour depends on fixed alone. Without listino it shows fixed or
                        // on-request. With listino, a fixed quote shows indicative (still green),
                        // a non-fixed one with an indicativeTotal shows indicative tender, and
                        // otherwise it shows on request (amber).
                        Tag(
                            stringResource(
                                if (!transport.listino) {
                                    if (q.fixed) R.string.visit_transport_fixed
                                    else R.string.visit_transport_on_request
                                } else if (q.fixed) {
                                    R.string.visit_transport_indicative
                                } else if (q.indicativeTotal != null) {
                                    R.string.visit_transport_indicative_tender
                                } else {
                                    R.string.visit_transport_on_request
                                },
                            ),
                            fixed = q.fixed,
                        )
                    }
                    // When priceDelta yields text, it is shown large in ink. When it returns null,
                    // a smaller amber request label takes its place, so the right column is never
                    // empty.
                    val delta = VisitTransportCopy.priceDelta(q, strings)
                    Text(
                        delta ?: stringResource(R.string.visit_transport_request),
                        style = TextStyle(
                            color = if (delta != null) BkColor.ink else BkCustomer.Colors.amberText,
                            fontSize = if (delta != null) 22.sp else 16.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                }
                // con il listino e un prezzo non fisso, l'avvertenza in ambra sotto.
                if (transport.listino && !q.fixed) TenderNote()
            }
        }
    }
}

/** Avvertenza in ambra per il prezzo non ancora fisso. */
@Composable
private fun TenderNote() {
    // This note appears only under a quote that has listino set and is not fixed. It uses the same
    // amber text colour as the non-fixed tag.
    Text(
        stringResource(R.string.visit_transport_tender_note),
        modifier = Modifier.testTag("visit.transport.tender"),
        style = TextStyle(color = BkCustomer.Colors.amberText, fontSize = 14.sp),
    )
}

/** Testo semplice come AnnotatedString. */
private fun AnnotatedPlain(text: String): AnnotatedString = buildAnnotatedString { append(text) }

/** Un passaggio del piano: icona + titolo (con la parte `bold` in grassetto, se presente)
 *  + sotto-riga tenue facoltativa. */
@Composable
private fun Step(icon: ImageVector, title: String, bold: String?, sub: String?) {
    // mergeDescendants makes screen readers announce the icon, title and sub-line of a step as one
    // item. The icon is decorative, with no content description.
    Row(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon box is 26dp wide, the same as the car icon in the toggle row, so step icons
        // line up in that column. The 2dp top padding nudges the 20dp icon toward the first text
        // line, since the row aligns to the top.
        Box(
            modifier = Modifier.width(26.dp).padding(top = 2.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = BkColor.azure2)
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                buildAnnotatedString {
                    // The bold span is applied only when bold occurs in the title, and only at its
                    // first occurrence. If bold is null or not found, the whole title falls back
                    // to semibold, so a title is always emphasised in some way.
                    if (bold != null && title.contains(bold)) {
                        val idx = title.indexOf(bold)
                        append(title.substring(0, idx))
                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) }
                        append(title.substring(idx + bold.length))
                    } else {
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(title) }
                    }
                },
                style = TextStyle(color = BkColor.ink, fontSize = 16.sp),
            )
            // The muted sub-line is omitted entirely when sub is null, and no empty Text is laid
            // out.
            sub?.let { Text(it, style = TextStyle(color = BkColor.muted, fontSize = 15.sp)) }
        }
    }
}

/** Etichetta piccola del prezzo: verde se fisso, ambra altrimenti. */
@Composable
private fun Tag(text: String, fixed: Boolean) {
    // Both the text colour and the rounded background pick green when fixed and amber otherwise,
    // keeping the pair consistent.
    Text(
        text,
        style = TextStyle(
            color = if (fixed) BkCustomer.Colors.okInk else BkCustomer.Colors.amberText,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        ),
        modifier = Modifier
            .background(if (fixed) BkColor.okBg else BkColor.amberBg, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/**
 * Bottom sheet con i punti di partenza del trasporto: un elenco di nomi, col segno di
 * spunta su quello scelto. È anche il «Cambia» della scheda.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VisitDeparturesSheet(
    departures: List<TourTransport.Place>,
    selected: String?,
    onPick: (slug: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to full height, without the half-open stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismissal only calls onDismiss, and picking a place only calls onPick. The sheet stays up as
    // long as the caller keeps composing it, so the caller decides whether a pick also closes it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = BkColor.screen,
    ) {
        // The list scrolls vertically, so a long departure list stays reachable inside the sheet.
        // The 24dp bottom padding keeps the last row off the sheet's edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
                .testTag("sheet.visitDepartures"),
        ) {
            Text(
                stringResource(R.string.visit_transport_departures),
                style = TextStyle(color = BkColor.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
                    .semantics { heading() },
            )
            // Each place is identified by its slug, which is used for the pick callback, the test
            // tag and the selection check. The displayed name plays no part in identity.
            for (place in departures) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clickable(role = Role.Button) { onPick(place.slug) }
                        .testTag("visit.departure.${place.slug}")
                        .padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        place.name,
                        modifier = Modifier.weight(1f),
                        style = TextStyle(color = BkColor.ink, fontSize = 17.sp),
                    )
                    // The check icon appears only on the row whose slug equals selected. With
                    // selected null, no row is marked.
                    if (place.slug == selected) {
                        Icon(
                            Icons.Outlined.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = BkColor.azure2,
                        )
                    }
                }
                // A separator follows every row, including the last. It is inset by 20dp to match
                // the rows' horizontal padding.
                BkSeparator(Modifier.padding(start = 20.dp))
            }
        }
    }
}

/** Barra in fondo: il totale, l'eventuale acconto e il pulsante di prenotazione,
 *  con ombra e spazio per la barra di navigazione. */
@Composable
fun VisitTransportBar(
    total: Double,
    deposit: Double?,
    title: String,
    onClick: () -> Unit,
) {
    val strings = rememberStrings()
    // shadow comes before background so the shadow is drawn behind the card fill.
    // windowInsetsPadding comes last so the fill extends under the navigation bar while the
    // content sits above it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("bookNow.bar")
            .shadow(
                10.dp,
                ambientColor = BkColor.ink.copy(alpha = 0.06f),
                spotColor = BkColor.ink.copy(alpha = 0.06f),
            )
            .background(BkColor.card)
            .windowInsetsPadding(WindowInsets.navigationBars),
    ) {
        BkSeparator()
        Row(
            modifier = Modifier
                .padding(
                    start = BkCustomer.Spacing.page,
                    top = BkCustomer.Spacing.m,
                    end = BkCustomer.Spacing.page,
                    bottom = BkCustomer.Spacing.s,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        ) {
            // The total column takes all width left over beside the fixed 160dp button, so long
            // amounts wrap or shrink there rather than pushing the button.
            Column(
                modifier = Modifier.weight(1f).testTag("visit.total"),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    stringResource(R.string.visit_transport_total),
                    style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
                )
                // The total is always shown, formatted in euros for the current strings language.
                // A total of 0.0 still produces a formatted amount.
                Text(
                    Money.eur(total, strings.language),
                    style = TextStyle(color = BkColor.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold),
                )
                // The deposit line is shown only when a deposit is given, and its amount is
                // formatted into the deposit resource.
                deposit?.let {
                    Text(
                        strings.get(R.string.visit_transport_deposit, Money.eur(it, strings.language)),
                        style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
                    )
                }
            }
            // The booking button gets the caller's title and onClick with the primary look, a
            // fixed 160dp width and its test tag. The remaining positional arguments are passed as
            // shown.
            BkIconButton(
                title,
                IconButtonLook.Primary,
                onClick,
                Modifier.width(160.dp).testTag("bookNow.button"),
                52.dp,
                BkRadius.buttonSmall,
                false,
            )
        }
    }
}
