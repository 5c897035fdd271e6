/*
 * Draws the add-ons card, the travel-detail tiles, the recap card and the editor dialogs of the
 * transfer quote screen, all reading `vm.model.extras` and the optional `vm.addons` catalog. Rows
 * and tiles never edit data themselves: a tap only sets `vm.editor`, and `TransferAddonDialogs`
 * reads that value and composes the matching dialog. The dialogs keep a draft in remembered state
 * and write a new `extras` copy to the quote only on confirm or clear. Every dialog then sets
 * `vm.editor` back to null, which removes it, so the dialog host must be composed alongside these
 * sections for any tap to show something.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.outlined.AltRoute
import androidx.compose.material.icons.outlined.ChildCare
import androidx.compose.material.icons.outlined.Luggage
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Signpost
import androidx.compose.material.icons.outlined.Train
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.TransferAddonsCatalog
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.product.CountStepper
import it.selvitro.customer.features.transfer.TransferQuoteViewModel.AddonEditor
import it.selvitro.customer.format.Money

/** The add-on rows (stop, guide, tours, second pickup, disposal) in one card; a tap opens the
 *  matching editor, a single tour opens that tour directly. */
@Composable
fun TransferAddonsSection(
    vm: TransferQuoteViewModel,
    onTour: (String) -> Unit,
) {
    // `s` supplies formatted strings with arguments through `s.get`, and the language that
    // `Money.eur` uses to format prices.
    val s = rememberStrings()
    // `extras` holds the user's current choices, while `addons` is the catalog and may be null;
    // every use of `addons` below has a fallback, so the card still renders without a catalog.
    val extras = vm.model.extras
    val addons = vm.addons

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        GaraSectionLabel(
            stringResource(R.string.gara_addons),
            modifier = Modifier.padding(top = 8.dp),
            trailing = stringResource(R.string.gara_addons_sub),
        )
        BkCustomerCard(
            modifier = Modifier.fillMaxWidth().testTag("transfer.addons"),
            padding = 0.dp,
        ) {
            // The stop row is always shown. Its second line is the formatted stop when one is set,
            // otherwise the generic stop subtitle, and the Added pill follows `stop != null`.
            val stop = extras.stop
            AddonRow(
                Icons.Outlined.PinDrop,
                stringResource(R.string.gara_addon_stop),
                stop?.let { GaraCopy.stopValue(it, s) } ?: stringResource(R.string.gara_addon_stop_sub),
                Badge.Offer,
                stop != null,
                "addon.stop",
            ) { vm.editor = AddonEditor.STOP }
            // The guide row appears only when a stop exists and carries a guide. A null guide
            // price gives a null badge, which renders no chip. Tapping it opens the same STOP
            // editor as the stop row.
            val guide = stop?.guide
            if (stop != null && guide != null) {
                BkSeparator(Modifier.padding(start = 64.dp))
                AddonRow(
                    Icons.Outlined.Person,
                    stringResource(R.string.gara_addon_guide),
                    GaraCopy.guideValue(stop, s).orEmpty(),
                    guide.price?.let { Badge.Fixed(Money.eur(it, s.language)) },
                    true,
                    "addon.guide",
                ) { vm.editor = AddonEditor.STOP }
            }
            // A null catalog yields an empty list, so the tours row is hidden until the catalog
            // lists at least one tour.
            val tours = addons?.tours.orEmpty()
            if (tours.isNotEmpty()) {
                BkSeparator(Modifier.padding(start = 64.dp))
                // When `toursFromPrice` is null, both `from` and `sub` are null and the row shows
                // no subtitle. With a price and three tours, the plural string gets the count 3
                // and the price; with one tour, the singular string gets only the price.
                val from = addons?.toursFromPrice?.let { Money.eur(it, s.language) }
                val sub = from?.let {
                    if (tours.size == 1) s.get(R.string.gara_addon_tours_sub_one, it)
                    else s.get(R.string.gara_addon_tours_sub, tours.size, it)
                }
                AddonRow(
                    Icons.Outlined.Map,
                    stringResource(R.string.gara_addon_tours),
                    sub,
                    Badge.Tour,
                    false,
                    "addon.tours",
                ) {
                    // `tours` is non-empty inside this branch, so `tours[0]` always exists. A
                    // single tour skips the editor and goes straight to `onTour` with its slug,
                    // while several tours open the STOP editor.
                    if (tours.size == 1) {
                        onTour(tours[0].slug)
                    } else {
                        vm.editor = AddonEditor.STOP
                    }
                }
            }
            // `!= false` shows the row when the catalog is null or `secondPickup` is true; it is
            // hidden only when a loaded catalog reports false.
            if (addons?.secondPickup != false) {
                BkSeparator(Modifier.padding(start = 64.dp))
                // A blank second-pickup text counts as not added: the subtitle falls back to the
                // generic text and the pill shows Add.
                AddonRow(
                    Icons.Outlined.AltRoute,
                    stringResource(R.string.gara_addon_second),
                    extras.secondPickup?.takeIf { it.isNotBlank() } ?: stringResource(R.string.gara_addon_second_sub),
                    Badge.Offer,
                    added = !extras.secondPickup.isNullOrBlank(),
                    tag = "addon.secondPickup",
                ) { vm.editor = AddonEditor.SECOND_PICKUP }
            }
            // Without a catalog, a default `Disposal()` supplies `minHours` for the subtitle. The
            // disposal row is always shown, and it counts as added whenever `disposalHours` is
            // non-null.
            val disposal = addons?.disposal ?: TransferAddonsCatalog.Disposal()
            BkSeparator(Modifier.padding(start = 64.dp))
            AddonRow(
                Icons.Outlined.Schedule,
                stringResource(R.string.gara_addon_disposal),
                extras.disposalHours?.let { s.count(it, R.string.gara_disposal_value_one, R.string.gara_disposal_value) }
                    ?: s.count(disposal.minHours, R.string.gara_addon_disposal_sub_one, R.string.gara_addon_disposal_sub),
                Badge.Offer,
                added = extras.disposalHours != null,
                tag = "addon.disposal",
            ) { vm.editor = AddonEditor.DISPOSAL }
        }
    }
}

/** One add-on row: icon, title, optional subtitle and badge, and a trailing Add / Added pill.
 *  The whole row is the tap target. */
@Composable
private fun AddonRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    badge: Badge?,
    added: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // `clickable` comes before `padding`, so the padded area is part of the tap target too.
    // `mergeDescendants` lets accessibility read the title, subtitle, badge and pill as one
    // button, since the icon has no content description.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(tag)
            .padding(start = 18.dp, end = 16.dp, top = 12.dp, bottom = 12.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 30dp box keeps every title starting at the same x, whatever the icon's width.
        // The 64dp separator inset used by the section matches 18dp start padding plus 30dp box
        // plus 16dp spacing.
        Box(Modifier.width(30.dp), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(26.dp), tint = BkColor.Azure2)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                title,
                style = TextStyle(color = BkColor.Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            )
            // A null subtitle draws nothing. The replacement swaps the plain space after a euro
            // sign for a non-breaking one, so the symbol and its amount never wrap onto separate
            // lines.
            subtitle?.let {
                Text(
                    text = it.replace("\u20ac ", "\u20ac\u00a0"), // i18n: nbsp kept (currency spacing)
                    style = TextStyle(color = BkColor.Muted, fontSize = 14.sp),
                )
            }
            // The `when` is exhaustive over the sealed `Badge` plus null. `Offer` and `Tour` share
            // the azure-on-glow colours, `Fixed` uses the OK colours, and null adds no chip.
            when (badge) {
                Badge.Offer -> Tag(
                    stringResource(R.string.gara_badge_in_offer),
                    BkColor.Azure2, BkColor.Glow.copy(alpha = 0.16f),
                )
                Badge.Tour -> Tag(
                    stringResource(R.string.gara_badge_tour),
                    BkColor.Azure2, BkColor.Glow.copy(alpha = 0.16f),
                )
                is Badge.Fixed -> Tag(
                    stringResource(R.string.gara_badge_fixed, badge.price),
                    BkCustomer.Colors.OkInk, BkColor.OkBg,
                )
                null -> Unit
            }
        }
        // The right end shows a filled pill with a check and Added when `added`, otherwise an
        // outlined Add pill. Both occupy the same slot, so the row height does not jump when the
        // state changes.
        if (added) {
            Row(
                modifier = Modifier
                    .background(BkColor.Glow.copy(alpha = 0.16f), CircleShape)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.CheckCircle, null, Modifier.size(20.dp), tint = BkColor.Azure2)
                Text(
                    stringResource(R.string.gara_added),
                    style = TextStyle(color = BkColor.Azure2, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                )
            }
        } else {
            Text(
                stringResource(R.string.gara_add),
                modifier = Modifier
                    .border(1.5.dp, BkColor.Azure2, CircleShape)
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                style = TextStyle(color = BkColor.Azure2, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

@Composable
private fun Tag(text: String, fg: Color, bg: Color) {
    // The first padding sits outside the background, so the 3dp gap above the chip stays
    // uncoloured. The second padding sits inside it and sizes the chip around the text.
    Text(
        text,
        modifier = Modifier
            .padding(top = 3.dp)
            .background(bg, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        style = TextStyle(color = fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
    )
}

/** The "Travel details" tiles, two per row. */
@Composable
fun TravelDetailsSection(vm: TransferQuoteViewModel) {
    val s = rememberStrings()
    // The tiles read `extras` from the model and open editors only through `vm.editor`, just like
    // the add-on rows.
    val extras = vm.model.extras
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.testTag("transfer.details"),
    ) {
        GaraSectionLabel(
            stringResource(R.string.gara_details),
            modifier = Modifier.padding(top = 8.dp),
            trailing = stringResource(R.string.gara_free),
            trailingInline = true,
        )
        // `height(IntrinsicSize.Min)` together with `fillMaxHeight` in each tile makes both tiles
        // of a row as tall as the taller one, even when one value wraps to two lines.
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tile gets `weight(1f)`, so the two tiles in a row split its width evenly after
            // the 12dp gap.
            DetailTile(
                Icons.Outlined.ChildCare,
                stringResource(R.string.gara_detail_seats),
                GaraCopy.seatsValue(extras.childSeatAges, s),
                "detail.seats",
                Modifier.weight(1f),
            ) { vm.editor = AddonEditor.SEATS }
            DetailTile(
                Icons.Outlined.Luggage,
                stringResource(R.string.gara_detail_bulky),
                GaraCopy.bulkyValue(extras.bulkyCount, s),
                "detail.bulky",
                Modifier.weight(1f),
            ) { vm.editor = AddonEditor.BULKY }
        }
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A blank sign name becomes null, so the tile shows the azure Add text instead of
            // empty space.
            DetailTile(
                Icons.Outlined.Signpost,
                stringResource(R.string.gara_detail_sign),
                extras.signName.takeIf { it.isNotBlank() },
                "detail.sign",
                Modifier.weight(1f),
            ) { vm.editor = AddonEditor.SIGN }
            // The icon follows the saved `pickupInfo`: a train for TRAIN, a plane for any other
            // value. A blank number shows Add, like the sign tile.
            DetailTile(
                if (extras.pickupInfo == PickupInfo.TRAIN) Icons.Outlined.Train else Icons.Filled.Flight,
                stringResource(R.string.gara_detail_flight),
                extras.pickupNumber.takeIf { it.isNotBlank() },
                "detail.flight",
                Modifier.weight(1f),
            ) { vm.editor = AddonEditor.FLIGHT }
        }
    }
}

/** One tile: icon beside the label and, under it, the current value (Azure "Add" when empty). */
@Composable
private fun DetailTile(
    icon: ImageVector,
    label: String,
    value: String?,
    tag: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // `clip` comes before `clickable`, so the press ripple stays inside the rounded card shape.
    // `fillMaxHeight` works with the parent row's intrinsic height to equalise the two tiles.
    val shape = RoundedCornerShape(BkCustomer.Radius.Card)
    Row(
        modifier = modifier
            .fillMaxHeight()
            .heightIn(min = 76.dp)
            .clip(shape)
            .background(BkColor.Card, shape)
            .border(1.dp, BkColor.Line, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(26.dp), tint = BkColor.Azure2)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                label,
                maxLines = 2,
                style = TextStyle(color = BkColor.Muted, fontSize = 15.sp),
            )
            // A null value shows the Add label in azure; a real value shows in ink. Both are
            // capped at two lines.
            Text(
                text = value ?: stringResource(R.string.gara_add),
                maxLines = 2,
                style = TextStyle(
                    color = if (value == null) BkColor.Azure2 else BkColor.Ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}

/** The "Aggiunte" recap — rendered only once an extra/detail is filled in (no card when empty). */
@Composable
fun AddonsSummaryCard(extras: TransferExtras) {
    // Nothing at all is emitted while `hasAddons` is false, so no empty card or spacing is left
    // behind.
    if (!extras.hasAddons) return
    val s = rememberStrings()
    BkCustomerCard(
        modifier = Modifier.fillMaxWidth().testTag("transfer.addonsSummary"),
        padding = 16.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                GaraCopy.summaryTitle(extras, s),
                style = TextStyle(color = BkColor.Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
            )
            // The same non-breaking replacement after the euro sign as in the add-on rows is
            // applied to the recap subtitle.
            Text(
                text = GaraCopy.summarySubtitle(extras, s).replace("\u20ac ", "\u20ac\u00a0"), // i18n: nbsp kept (currency spacing)
                style = TextStyle(color = BkColor.Muted, fontSize = 15.sp),
            )
        }
    }
}

/** Hosts the one add-on dialog selected by [TransferQuoteViewModel.editor]. */
@Composable
fun TransferAddonDialogs(vm: TransferQuoteViewModel) {
    // Each dialog is composed only while its editor value is selected. Its remembered draft is
    // therefore created fresh on every opening and discarded when `editor` returns to null.
    val quote = vm.model
    when (vm.editor) {
        AddonEditor.SEATS -> SeatsDialog(vm) { vm.editor = null }
        AddonEditor.BULKY -> BulkyDialog(vm) { vm.editor = null }
        AddonEditor.FLIGHT -> FlightDialog(vm) { vm.editor = null }
        // The sign dialog keeps a draft and writes the trimmed `signName` on Save, capped at 60
        // characters with word capitalisation. `onClear` is null while the name is blank, so there
        // is nothing to clear.
        AddonEditor.SIGN -> GaraTextDialog(
            title = stringResource(R.string.gara_detail_sign),
            initial = quote.extras.signName,
            placeholder = stringResource(R.string.gara_sign_hint),
            tag = "sign.field",
            capitalization = KeyboardCapitalization.Words,
            maxLength = 60,
            onConfirm = { quote.extras = quote.extras.copy(signName = it) },
            onClear = if (quote.extras.signName.isBlank()) null
                      else ({ quote.extras = quote.extras.copy(signName = "") }),
            onDismiss = { vm.editor = null },
        )
        // Saving an empty field stores null, which returns the row to its not-added state.
        AddonEditor.SECOND_PICKUP -> GaraTextDialog(
            title = stringResource(R.string.gara_addon_second),
            initial = quote.extras.secondPickup.orEmpty(),
            placeholder = stringResource(R.string.gara_second_address),
            tag = "second.field",
            note = stringResource(R.string.gara_second_note),
            onConfirm = { quote.extras = quote.extras.copy(secondPickup = it.ifEmpty { null }) },
            onClear = if (quote.extras.secondPickup == null) null
                      else ({ quote.extras = quote.extras.copy(secondPickup = null) }),
            onDismiss = { vm.editor = null },
        )
        // Disposal uses a draft like the seat, bulky and flight dialogs, writing only on confirm
        // or clear.
        AddonEditor.DISPOSAL -> DisposalDialog(vm) { vm.editor = null }
        // This host draws nothing for STOP or null, so a STOP tap composes no dialog here.
        AddonEditor.STOP, null -> Unit
    }
}

@Composable
private fun DisposalDialog(vm: TransferQuoteViewModel, onDismiss: () -> Unit) {
    val quote = vm.model
    val disposal = vm.addons?.disposal ?: TransferAddonsCatalog.Disposal()
    // The range is at least 1 hour at the low end and at most 12 at the high end. For example,
    // `minHours` 0 and `maxHours` 20 give 1..12, and 2 with 8 gives 2..8.
    val min = disposal.minHours.coerceAtLeast(1)
    val max = disposal.maxHours.coerceIn(min, 12)
    val range = min..max
    // The draft starts from the saved hours clamped into the range, or from `min` when none are
    // saved. A saved 15 with range 1..12 therefore opens at 12.
    var hours by remember { mutableIntStateOf((quote.extras.disposalHours ?: min).coerceIn(range)) }
    // Confirm saves the draft hours and clear sets them to null; both then dismiss. `onClear` is
    // null when no hours are saved.
    GaraDialog(
        title = stringResource(R.string.gara_addon_disposal),
        onDismiss = onDismiss,
        onConfirm = {
            quote.extras = quote.extras.copy(disposalHours = hours)
            onDismiss()
        },
        onClear = if (quote.extras.disposalHours == null) null
                  else ({
                      quote.extras = quote.extras.copy(disposalHours = null)
                      onDismiss()
                  }),
    ) {
        val label = stringResource(R.string.gara_disposal_how_many)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                modifier = Modifier.weight(1f),
                style = TextStyle(color = BkColor.Ink, fontSize = 17.sp),
            )
            // The stepper keeps `hours` inside `range`, and the label doubles as its accessibility
            // description.
            CountStepper(hours, range, { hours = it }, label, tag = "disposal.hours", enabled = true)
        }
        GaraNote(stringResource(R.string.gara_disposal_note))
    }
}

@Composable
private fun SeatsDialog(vm: TransferQuoteViewModel, onDismiss: () -> Unit) {
    val quote = vm.model
    // The draft has an entry for every `SeatAge`, counting the saved ages that `GaraCopy.seatAge`
    // maps to it, so ages with no seat read 0.
    val counts = remember {
        mutableStateOf(SeatAge.entries.associateWith { age ->
            quote.extras.childSeatAges.count { GaraCopy.seatAge(it) == age }
        })
    }
    // On confirm, `TransferExtras.seatAges` turns the per-age counts back into the ages list that
    // `extras` stores.
    GaraDialog(
        title = stringResource(R.string.gara_detail_seats),
        onDismiss = onDismiss,
        onConfirm = {
            quote.extras = quote.extras.copy(childSeatAges = TransferExtras.seatAges(counts.value))
            onDismiss()
        },
        onClear = if (quote.extras.childSeatAges.isEmpty()) null
                  else ({
                      quote.extras = quote.extras.copy(childSeatAges = emptyList())
                      onDismiss()
                  }),
    ) {
        GaraNote(stringResource(R.string.gara_seats_hint))
        for (age in SeatAge.entries) {
            val name = stringResource(R.string.gara_age, age.label)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    name,
                    modifier = Modifier.weight(1f),
                    style = TextStyle(color = BkColor.Ink, fontSize = 16.sp),
                )
                // Each age allows 0 to 4 seats. `counts.value + (age to it)` builds a new map
                // rather than mutating the old one, so the state write is observed and the dialog
                // recomposes.
                CountStepper(
                    value = counts.value[age] ?: 0,
                    range = 0..4,
                    onChange = { counts.value = counts.value + (age to it) },
                    label = name,
                    tag = "seats.${age.years}",
                    enabled = true,
                )
            }
        }
    }
}

@Composable
private fun BulkyDialog(vm: TransferQuoteViewModel, onDismiss: () -> Unit) {
    val quote = vm.model
    // The draft starts as the saved bulky map, and kinds missing from it read as 0 in the
    // steppers.
    val counts = remember { mutableStateOf(quote.extras.bulky) }
    GaraDialog(
        title = stringResource(R.string.gara_detail_bulky),
        onDismiss = onDismiss,
        onConfirm = {
            quote.extras = quote.extras.copy(bulky = counts.value.filterValues { it > 0 })
            onDismiss()
        },
        onClear = if (quote.extras.bulky.isEmpty()) null
                  else ({
                      quote.extras = quote.extras.copy(bulky = emptyMap())
                      onDismiss()
                  }),
    ) {
        for (kind in BulkyKind.entries) {
            val name = stringResource(kind.label)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    name,
                    modifier = Modifier.weight(1f),
                    style = TextStyle(color = BkColor.Ink, fontSize = 16.sp),
                )
                // Each kind allows 0 to 5 items, and the test tag uses the kind's `wire` value.
                CountStepper(
                    value = counts.value[kind] ?: 0,
                    range = 0..5,
                    onChange = { counts.value = counts.value + (kind to it) },
                    label = name,
                    tag = "bulky.${kind.wire}",
                    enabled = true,
                )
            }
        }
    }
}

@Composable
private fun FlightDialog(vm: TransferQuoteViewModel, onDismiss: () -> Unit) {
    val quote = vm.model
    // Mode and number are both drafts, so switching between flight and train or typing changes
    // nothing until confirm.
    val info = remember { mutableStateOf(quote.extras.pickupInfo) }
    val number = remember { mutableStateOf(quote.extras.pickupNumber) }
    GaraDialog(
        title = stringResource(R.string.gara_detail_flight),
        onDismiss = onDismiss,
        onConfirm = {
            quote.extras = quote.extras.copy(
                pickupInfo = info.value,
                pickupNumber = number.value.trim().uppercase(),
            )
            onDismiss()
        },
        onClear = if (quote.extras.pickupNumber.isBlank()) null
                  else ({
                      quote.extras = quote.extras.copy(pickupNumber = "")
                      onDismiss()
                  }),
    ) {
        val modeLabels = listOf(
            stringResource(R.string.gara_flight),
            stringResource(R.string.gara_train),
        )
        // The labels are listed flight first, then train, and index i maps to
        // `PickupInfo.entries[i]` in both directions, so the label order must match the enum
        // order.
        GaraSegmented(
            labels = modeLabels,
            selected = PickupInfo.entries.indexOf(info.value),
            onSelect = { info.value = PickupInfo.entries[it] },
            tag = "pickupInfo",
        )
        // The field edits only the draft number, with a 20-character cap and upper-case keyboard
        // capitalisation, before the final upper-casing on confirm.
        GaraTextField(
            value = number.value,
            onChange = { number.value = it },
            placeholder = stringResource(R.string.gara_flight_number),
            tag = "flight.field",
            capitalization = KeyboardCapitalization.Characters,
            maxLength = 20,
        )
        GaraNote(stringResource(R.string.gara_flight_note))
    }
}
