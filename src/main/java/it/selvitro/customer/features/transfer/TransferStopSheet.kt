/*
 * Lets the customer attach one intermediate stop to a transfer quote and writes the result back
 * into the view model's draft. TransferStopSheet seeds its saveable state from the stop already
 * stored in draft.extras. It shows StopRow entries for catalogued stops, a free-text field, a
 * duration picker, a GuideCard for the selected stop's guide and a row of TourCard entries, and on
 * confirm it copies a StopChoice into draft.extras before dismissing. The catalogued choice and
 * the typed name exclude each other: picking a row clears the text, and typing non-blank text
 * clears the pick. vm.addons may be null, so every catalog read falls back to an empty list or a
 * default TransferAddonsCatalog.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.customer.R
import it.selvitro.customer.api.TransferAddonsCatalog
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.format.Money

/**
 * The sheet for the one add-on stop: pick a catalogued stop or type one, choose how long to stay,
 * optionally add the stop's visit guide, or jump to a tour through the same place.
 */
@Composable
fun TransferStopSheet(vm: TransferQuoteViewModel, onTour: (String) -> Unit, onDismiss: () -> Unit) {
    val s = rememberStrings()
    // The draft is mutated in place: both the add and remove actions assign draft.extras directly
    // rather than going through a view model method.
    val draft = vm.model
    val stops = vm.addons?.stops.orEmpty()
    // Until the add-ons catalog is available, the duration choices come from a default-constructed
    // TransferAddonsCatalog, so the picker is never empty because of a missing catalog.
    val durations = vm.addons?.stopDurations ?: TransferAddonsCatalog().stopDurations
    val picked = draft.extras.stop

    // A catalogued stop or a typed one; a stored typed stop starts with no catalog selection.
    val choice = rememberSaveable { mutableStateOf(if (picked != null) picked.stopKey else stops.firstOrNull()?.key) }
    // The text field is prefilled only for a stored typed stop (stopKey null); a stored catalogued
    // stop leaves it empty, because its label is the catalog name.
    val custom = rememberSaveable { mutableStateOf(if (picked?.stopKey != null) "" else picked?.label.orEmpty()) }
    val minutes = rememberSaveable {
        // A stored duration is kept only if it is still one of the offered durations; otherwise
        // the third entry is used, or the last entry when there are fewer than three. For example,
        // with durations [15, 30, 60, 90] and a stored 45, the start value is 60.
        mutableIntStateOf(picked?.minutes?.takeIf { it in durations } ?: durations.getOrElse(2) { durations.last() })
    }
    val guideOn = rememberSaveable { mutableStateOf(picked?.guide != null) }
    val language = rememberSaveable { mutableStateOf<String?>(picked?.guide?.language) }
    val active = stops.find { it.key == choice.value }
    val guide = active?.guide
    // When no catalogued stop is active, or its guide lists no languages, this fixed five-code
    // list is offered instead, so languages is never empty and first() below cannot fail.
    val languages = guide?.languages.orEmpty().ifEmpty { listOf("en", "it", "de", "fr", "es") }
    // Resolves the guide language: a remembered choice the current guide still offers wins, then
    // the app's UI language if offered, then the first offered code. Switching stops can therefore
    // change the language without touching the remembered value.
    val lang = language.value?.takeIf { it in languages }
        ?: languages.firstOrNull { it == s.language } ?: languages.first()
    // A selected catalogued stop always supplies the label. Whitespace-only typing does not clear
    // the pick (see onValueChange), so in that case the catalog name is still used.
    val label = active?.name ?: custom.value.trim()

    GaraSheet(false, onDismiss, "sheet.transferStop") {
        GaraSheetBar(stringResource(R.string.gara_addon_stop), onDismiss)
        // Shows the route as the origin and destination names joined by an arrow; a missing
        // endpoint contributes an empty name rather than hiding the line.
        Text(s.get(R.string.gara_stop_where, draft.from?.name.orEmpty() + " → " + draft.to?.name.orEmpty()),
            style = TextStyle(color = BkColor.muted, fontSize = 16.sp), modifier = Modifier.padding(horizontal = 4.dp))

        // Catalogued stops - pick one, or name your own below.
        if (stops.isNotEmpty()) {
            BkCustomerCard(Modifier.fillMaxWidth(), padding = 0.dp) {
                stops.forEachIndexed { index, stop ->
                    if (index > 0) BkSeparator(Modifier.padding(start = 18.dp))
                    StopRow(stop, selected = stop.key == choice.value) {
                        // Picking a catalogued stop discards any typed name, so the two inputs
                        // never both count.
                        choice.value = stop.key
                        custom.value = ""
                    }
                }
            }
        }
        // Typing non-blank text deselects the catalogued stop, which makes active null and
        // switches label to the trimmed text; the field is capped at 80 characters.
        GaraTextField(value = custom.value,
            onChange = { value ->
                custom.value = value
                if (value.isNotBlank()) choice.value = null
            },
            placeholder = stringResource(R.string.gara_stop_other),
            tag = "stop.other",
            maxLength = 80,
            capitalization = KeyboardCapitalization.Words,
            leading = { Icon(Icons.Outlined.Place, null) })

        Text(stringResource(R.string.gara_stop_how_long), style = TextStyle(color = BkColor.muted, fontSize = 16.sp),
            modifier = Modifier.padding(start = 4.dp, top = 4.dp))
        // If minutes somehow isn't in durations, indexOf returns -1 and the segment falls back to
        // highlighting the first option.
        GaraSegmented(durations.map { GaraCopy.duration(it, s) },
            selected = durations.indexOf(minutes.value).coerceAtLeast(0),
            onSelect = { minutes.value = durations[it] },
            tag = "stop.duration")

        // Only the selected catalogued stop's guide gets a card.
        if (guide != null) {
            // guideOn is remembered independently of the selected stop, so a switch left on
            // carries over when another stop with a guide is picked.
            GuideCard(guide, on = guideOn.value, onToggle = { guideOn.value = it },
                languages = languages, language = lang, onLanguage = { language.value = it })
        }

        // Tours from the catalog; opening one closes the sheet first.
        val tours = vm.addons?.tours.orEmpty()
        if (tours.isNotEmpty()) {
            Text(stringResource(R.string.gara_stop_tours), style = TextStyle(color = BkColor.muted, fontSize = 16.sp),
                modifier = Modifier.padding(start = 4.dp, top = 4.dp))
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                tours.forEach { tour ->
                    TourCard(tour) {
                        onDismiss()
                        // Only the tour's slug is handed to the caller; the draft's stop is left
                        // unchanged.
                        onTour(tour.slug)
                    }
                }
            }
        }

        Text(stringResource(R.string.gara_stop_note), style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, top = 8.dp))

        // The guide counts only when the current stop actually has one and the switch is on. A
        // switch left on from an earlier stop has no effect on a stop without a guide.
        val active2 = guide != null && guideOn.value
        // With no label (nothing picked and the field blank or whitespace), the button shows the
        // generic add-stop title and is disabled.
        BkPrimaryButton(
            text = if (label.isEmpty()) stringResource(R.string.gara_addon_stop)
                else GaraCopy.stopButton(label, minutes.value, active2, s),
            onClick = {
                draft.extras = draft.extras.copy(stop = StopChoice(label = label, minutes = minutes.value,
                    stopKey = active?.key,
                    guide = if (active2 && guide != null) GuideChoice(slug = guide.slug, language = lang, price = guide.price) else null))
                onDismiss()
            },
            modifier = Modifier.testTag("stop.add"),
            enabled = label.isNotEmpty())
        // The remove action appears only when the sheet was opened on an already stored stop; it
        // clears the stop, including its guide, and closes the sheet.
        if (picked != null) {
            Text(stringResource(R.string.gara_stop_remove),
                style = TextStyle(color = BkColor.danger, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button) {
                        draft.extras = draft.extras.copy(stop = null)
                        onDismiss()
                    }
                    .padding(vertical = 10.dp)
                    .testTag("stop.remove"))
        }
    }
}

/**
 * A single-select row for one catalogued stop: a radio control, the name and an optional subtitle.
 */
@Composable
private fun StopRow(stop: TransferAddonsCatalog.Stop, selected: Boolean, onClick: () -> Unit) {
    // Semantics are merged so the whole row reads as a single radio button rather than separate
    // texts.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .testTag("stop.${stop.key}")
            .padding(horizontal = 18.dp, vertical = 7.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio is drawn by hand. When selected, an 8dp azure ring on the 26dp circle leaves a
        // 10dp center, which the white 8dp dot then fills.
        Box(
            Modifier
                .size(26.dp)
                .border(if (selected) 8.dp else 2.dp, if (selected) BkColor.azure else BkColor.line2, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) Box(Modifier.size(8.dp).background(Color.White, CircleShape))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(stop.name, style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.Medium))
            // A blank subtitle is treated like a missing one, so the name stays vertically
            // centered without an empty line.
            stop.subtitle?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = TextStyle(color = BkColor.muted, fontSize = 15.sp))
            }
        }
    }
}

/**
 * The visit guide offered at the picked stop. The switch row turns it on or off; the language
 * choice only shows while it's on.
 */
@Composable
private fun GuideCard(
    guide: TransferAddonsCatalog.Guide,
    on: Boolean,
    onToggle: (Boolean) -> Unit,
    languages: List<String>,
    language: String,
    onLanguage: (String) -> Unit,
) {
    val s = rememberStrings()
    BkCustomerCard(Modifier.fillMaxWidth().testTag("stop.guide"), padding = 16.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .toggleable(value = on, role = Role.Switch, onValueChange = onToggle)
                    .testTag("stop.guide.toggle"),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Person, null, Modifier.size(26.dp), tint = BkColor.azure2)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(guide.name, style = TextStyle(color = BkColor.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold))
                    Text(GaraCopy.guideLine(guide.description, guide.price, guide.unit, s),
                        style = TextStyle(color = BkColor.muted, fontSize = 15.sp))
                }
                // onCheckedChange is null so the Switch only renders the state; the surrounding
                // toggleable row handles taps and exposes the Switch role for the whole row.
                Switch(checked = on, onCheckedChange = null,
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = BkColor.ok,
                        checkedBorderColor = BkColor.ok))
            }
            if (on) {
                // Shrinks the labels when more than four languages must fit in one segmented
                // control; the five-code fallback list, for instance, uses 13sp.
                GaraSegmented(languages.map { GaraCopy.languageName(it) },
                    selected = languages.indexOf(language).coerceAtLeast(0),
                    onSelect = { onLanguage(languages[it]) },
                    tag = "stop.guide.language",
                    fontSize = if (languages.size > 4) 13.sp else 15.sp)
            }
        }
    }
}

/**
 * One tour through the picked place; tapping it hands the tour to the caller.
 */
@Composable
private fun TourCard(tour: TransferAddonsCatalog.Tour, onClick: () -> Unit) {
    val s = rememberStrings()
    Column(
        Modifier
            .width(250.dp)
            .heightIn(min = 120.dp)
            .clip(RoundedCornerShape(BkCustomer.Radius.card))
            .background(BkColor.card, RoundedCornerShape(BkCustomer.Radius.card))
            .border(1.dp, BkColor.line, RoundedCornerShape(BkCustomer.Radius.card))
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("stop.tour.${tour.slug}")
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(tour.title, style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 2)
        // No drivers text for zero or negative operator counts. Exactly one uses the singular
        // string, and anything larger is formatted into the plural string.
        val drivers = when {
            tour.operators <= 0 -> null
            tour.operators == 1 -> s.get(R.string.gara_drivers_one)
            else -> s.get(R.string.gara_drivers, tour.operators)
        }
        val context = buildAnnotatedString {
            tour.fromPrice?.let { price ->
                val money = Money.eur(price, s.language)
                val whole = s.get(R.string.gara_tour_from, money)
                // Finds the formatted amount inside the localized sentence so that only the amount
                // is bolded. For example, if money begins at index 5 of whole, characters 0 to 4
                // are appended plain, then money in bold, then the rest from index 5 plus money's
                // length. If a translation renders the amount differently and it is not found, the
                // sentence is appended unstyled.
                val at = whole.indexOf(money)
                if (at >= 0) {
                    append(whole.substring(0, at))
                    withStyle(SpanStyle(color = BkColor.ink, fontWeight = FontWeight.Bold)) { append(money) }
                    append(whole.substring(at + money.length))
                } else {
                    append(whole)
                }
                append(" ")
                append(s.get(R.string.common_per_car))
            }
            // The separator dot is added only when a price precedes the drivers text. Without a
            // price, the drivers text stands alone, and with neither, the line is empty.
            drivers?.let { append(if (tour.fromPrice != null) " · $it" else it) }
        }
        Text(context, style = TextStyle(color = BkColor.muted, fontSize = 15.sp))
    }
}
