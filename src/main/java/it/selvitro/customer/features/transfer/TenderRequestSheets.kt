/*
 * Shows the bottom sheets for changing or cancelling a tender ("gara"). GaraSheet wraps any
 * content in a full-height modal sheet that refuses to close while busy, and GaraSheetBar gives it
 * a header with a cancel action and a title. TenderEditSheet reads and writes a mutable
 * TenderEditForm directly: each row shows the new value, plus the original struck through when
 * that field is in the form's changed set, and tapping a row opens one dialog at a time.
 * TenderCancelSheet works on TenderOffersViewModel instead, binding the reason, the note, the
 * error and the busy flag, and ends in vm.sendCancel. The private rows, badge, warning, chip and
 * danger button below are the building blocks both sheets share.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Luggage
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.customer.R
import it.selvitro.customer.api.TenderView
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkRowChevron
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.CalendarGlyph
import it.selvitro.customer.design.LocalAppLanguage
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.product.CountStepper
import it.selvitro.customer.format.DateLabels
import java.time.LocalDate
import java.time.LocalTime

/** Foglio modale a tutta altezza: finché [busy] non si chiude né trascinando né con il tasto indietro. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GaraSheet(
    busy: Boolean,
    onDismiss: () -> Unit,
    tag: String,
    content: @Composable () -> Unit,
) {
    // confirmValueChange returning !busy vetoes every sheet state change while busy, so the sheet
    // cannot be dragged closed. Together with shouldDismissOnBackPress, this keeps the sheet in
    // place until the pending request ends. skipPartiallyExpanded makes the sheet open straight to
    // full height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { !busy }),
        containerColor = BkColor.Screen,
        scrimColor = BkColor.Ink.copy(alpha = 0.45f),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        properties = ModalBottomSheetProperties(shouldDismissOnBackPress = !busy),
    ) {
        // imePadding comes before verticalScroll so the scroll area shrinks above the keyboard and
        // focused fields stay reachable. Top padding is zero because GaraSheetBar already supplies
        // a 44dp minimum header. The tag sits on this column so tests can find each sheet's
        // content by its own tag.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(start = BkCustomer.Spacing.L, top = 0.dp, end = BkCustomer.Spacing.L, bottom = BkCustomer.Spacing.Xl)
                .testTag(tag),
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.M),
        ) { content() }
    }
}

@Composable
fun GaraSheetBar(title: String, onCancel: () -> Unit) {
    // The cancel text and the title are overlaid in one Box rather than placed in a Row. The 80dp
    // horizontal padding on the title keeps a long one-line title from running under the cancel
    // text.
    Box(modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp), contentAlignment = Alignment.TopStart) {
        // clip comes before clickable so the ripple is rounded. The padding comes after clickable,
        // so the vertical padding is inside the tap target.
        Text(stringResource(R.string.gara_cancel),
            modifier = Modifier.align(Alignment.CenterStart).clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = onCancel).padding(vertical = 8.dp).testTag("gara.sheet.cancel"),
            style = TextStyle(color = BkColor.Azure2, fontSize = 18.sp))
        Text(title,
            textAlign = TextAlign.Center, maxLines = 1,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 80.dp).semantics { heading() },
            style = TextStyle(color = BkColor.Ink, fontSize = 19.sp, fontWeight = FontWeight.Bold))
    }
}

// Modifica gara

@Composable
fun TenderEditSheet(
    form: TenderEditForm,
    offers: Int,
    ref: String?,
    busy: Boolean,
    error: String?,
    onSend: () -> Unit,
    onDismiss: () -> Unit,
) {
    val strings = rememberStrings()
    val language = LocalAppLanguage.current
    // Holds which dialog is open: "pickup", "dropoff", "date", "time" or null. rememberSaveable
    // keeps an open dialog across configuration changes.
    var dialog by rememberSaveable { mutableStateOf<String?>(null) }
    // Read once per composition, so every row below checks the same set of changed fields.
    val changed = form.changed
    GaraSheet(busy = busy, onDismiss = onDismiss, tag = "sheet.tenderEdit") {
        GaraSheetBar(stringResource(R.string.gara_modify), onDismiss)
        BkCustomerCard(Modifier.fillMaxWidth(), padding = 0.dp) {
            // A blank edited pickup falls back to fromName; for example, pickup "" with fromName
            // "Airport" shows "Airport". The old value, with the same fallback, is passed only
            // when PICKUP is in the changed set, and a non-null old is what shows the badge and
            // the struck-through text.
            ValueRow(Icons.Filled.Flight, stringResource(R.string.gara_edit_from),
                form.pickup.ifBlank { form.fromName },
                old = if (TenderEditForm.Field.PICKUP in changed) form.originalPickup.ifBlank { form.fromName } else null,
                tag = "edit.pickup") { dialog = "pickup" }
            BkSeparator(Modifier.padding(horizontal = 18.dp))
            ValueRow(Icons.Outlined.LocationOn, stringResource(R.string.gara_edit_to),
                form.dropoff.ifBlank { form.toName },
                old = if (TenderEditForm.Field.DROPOFF in changed) form.originalDropoff.ifBlank { form.toName } else null,
                tag = "edit.dropoff") { dialog = "dropoff" }
        }
        BkCustomerCard(Modifier.fillMaxWidth(), padding = 0.dp) {
            // An unset date shows an empty value. The old label appears only when DATE is marked
            // changed and originalDate is non-null.
            ValueRow(null, stringResource(R.string.transfer_date),
                form.date?.let { DateLabels.weekdayDayMonthYear(it, language) } ?: "",
                old = form.originalDate?.takeIf { TenderEditForm.Field.DATE in changed }?.let { DateLabels.weekdayDayMonthYear(it, language) },
                tag = "edit.date", calendarGlyph = true) { dialog = "date" }
            BkSeparator(Modifier.padding(horizontal = 18.dp))
            ValueRow(Icons.Outlined.Schedule, stringResource(R.string.gara_edit_time),
                form.time?.let { TenderEditForm.timeString(it) } ?: "",
                old = form.originalTime?.takeIf { TenderEditForm.Field.TIME in changed }?.let { TenderEditForm.timeString(it) },
                tag = "edit.time") { dialog = "time" }
            BkSeparator(Modifier.padding(horizontal = 18.dp))
            val paxLabel = stringResource(R.string.transfer_pax)
            ControlRow(Icons.Outlined.Group, paxLabel, changed = TenderEditForm.Field.PAX in changed) {
                // The stepper writes straight into form.pax, is bounded to 1..16 passengers and is
                // disabled while a send is in flight.
                CountStepper(form.pax, 1..16, { form.pax = it }, paxLabel, "edit.pax", enabled = !busy)
            }
            BkSeparator(Modifier.padding(horizontal = 18.dp))
            // The whole row is made toggleable with the Switch role. The Switch itself gets
            // onCheckedChange = null, so it only displays the state and the row handles every tap.
            ControlRow(Icons.Outlined.Luggage, stringResource(R.string.transfer_luggage), changed = TenderEditForm.Field.LUGGAGE in changed,
                modifier = Modifier.toggleable(form.largeLuggage, role = Role.Switch, enabled = !busy) { form.largeLuggage = it }.testTag("edit.luggage")) {
                Switch(checked = form.largeLuggage, onCheckedChange = null,
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = BkColor.Ok, checkedBorderColor = BkColor.Ok))
            }
        }
        // The warning appears only when the form has changes. Its title depends on the current
        // offer count, and strings is passed so the form can build the text outside composition.
        if (form.hasChanges) AmberWarning(form.warningTitle(offers, strings), form.warningBody(strings))
        error?.let { Text(it, modifier = Modifier.testTag("edit.error"), style = TextStyle(color = BkColor.Danger, fontSize = 14.sp)) }
        // Sending is disabled until at least one field differs from its original.
        BkPrimaryButton(stringResource(R.string.gara_edit_send), onSend, Modifier.testTag("edit.send"), loading = busy, enabled = form.hasChanges)
        // The reference footer is shown only for a non-null, non-blank ref.
        if (!ref.isNullOrBlank()) Text(stringResource(R.string.gara_edit_footer, ref),
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            style = TextStyle(color = BkColor.Muted, fontSize = 14.sp))
    }
    // The dialogs are composed outside the sheet, and each one clears dialog on dismiss.
    // Confirming an empty address leaves the field unchanged. Without a chosen value, the date
    // picker starts at today in the DateLabels.ROME zone and the time picker starts at 10:00.
    when (dialog) {
        "pickup" -> GaraTextDialog(stringResource(R.string.gara_edit_from), form.pickup, stringResource(R.string.gara_edit_address_hint), "edit.pickup.field",
            onConfirm = { if (it.isNotEmpty()) form.pickup = it }, onDismiss = { dialog = null })
        "dropoff" -> GaraTextDialog(stringResource(R.string.gara_edit_to), form.dropoff, stringResource(R.string.gara_edit_address_hint), "edit.dropoff.field",
            onConfirm = { if (it.isNotEmpty()) form.dropoff = it }, onDismiss = { dialog = null })
        "date" -> GaraDatePicker(form.date ?: LocalDate.now(DateLabels.ROME), { form.date = it }, { dialog = null })
        "time" -> GaraTimePicker(form.time ?: LocalTime.of(10, 0), { form.time = it }, { dialog = null })
    }
}

// Conferma annullamento

@Composable
fun TenderCancelSheet(vm: TenderOffersViewModel, view: TenderView, onDismiss: () -> Unit) {
    val strings = rememberStrings()
    val language = LocalAppLanguage.current
    // busy and vertical are read once per composition. vertical switches the title, the body and
    // the FOUND_OTHER chip label to the vertical-tender copy.
    val busy = vm.sheetBusy
    val vertical = vm.kind.isVertical
    GaraSheet(busy = busy, onDismiss = onDismiss, tag = "sheet.tenderCancel") {
        Box(modifier = Modifier.size(64.dp).background(BkColor.DangerBg, CircleShape), contentAlignment = Alignment.Center) {
            Icon(Icons.Outlined.Close, contentDescription = null, tint = BkCustomer.Colors.DangerInk, modifier = Modifier.size(30.dp))
        }
        Text(stringResource(if (vertical) R.string.garavert_cancel_title else R.string.gara_cancel_title),
            modifier = Modifier.semantics { heading() },
            style = TextStyle(color = BkColor.Ink, fontSize = 25.sp, fontWeight = FontWeight.Bold))
        // Builds "title · pickup time" with blank parts dropped, then appends ". " and a body. A
        // vertical tender always uses the vertical body. Otherwise 0 offers picks the none text, 1
        // picks the singular, and for example 3 offers formats the plural string with 3.
        val subtitle = listOf(
            VerticalTenderCopy.title(view.route, vertical),
            TransferLiveCopy.instant(view.route.pickupIso)
                ?.let { DateLabels.weekdayDayMonthTime(it, language) }.orEmpty(),
        ).filter { it.isNotBlank() }.joinToString(" · ") + ". " + when {
            vertical -> strings[R.string.garavert_cancel_body]
            view.offers.isEmpty() -> strings[R.string.gara_cancel_body_none]
            view.offers.size == 1 -> strings[R.string.gara_cancel_body_one]
            else -> strings.get(R.string.gara_cancel_body, view.offers.size)
        }
        Text(subtitle, style = TextStyle(color = BkColor.Muted, fontSize = 17.sp, lineHeight = 24.sp))
        Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
            Text(stringResource(R.string.gara_cancel_why).uppercase(),
                style = TextStyle(color = BkColor.Muted, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp))
            Text("· " + stringResource(R.string.gara_optional), style = TextStyle(color = BkColor.Faint, fontSize = 14.sp))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A chip is shown for every CancelReason entry. Tapping the selected chip clears it,
            // so at most one reason is set and the reason stays optional. The test tag uses the
            // reason's wire value.
            CancelReason.entries.forEach { reason ->
                ReasonChip(stringResource(if (vertical && reason == CancelReason.FOUND_OTHER) R.string.garavert_cancel_reason_other else reason.label),
                    selected = vm.cancelReason == reason, tag = "cancel.reason.${reason.wire}") {
                    vm.cancelReason = if (vm.cancelReason == reason) null else reason
                }
            }
        }
        // The note is bound straight to vm.cancelNote and limited to 500 characters by
        // GaraTextField.
        GaraTextField(vm.cancelNote, { vm.cancelNote = it }, stringResource(R.string.gara_cancel_note_hint), "cancel.note", maxLength = 500)
        vm.sheetError?.let { Text(it, modifier = Modifier.testTag("cancel.error"), style = TextStyle(color = BkColor.Danger, fontSize = 14.sp)) }
        // Confirming hands strings to the view model, which builds its messages outside
        // composition. While busy, the button shows a spinner and ignores taps.
        DangerButton(stringResource(R.string.gara_cancel_confirm), busy) { vm.sendCancel(strings) }
        val shape = RoundedCornerShape(BkCustomer.Radius.Card)
        // The keep-tender button only calls onDismiss, and it is disabled while busy to match the
        // sheet's own dismiss lock.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).clip(shape).background(BkColor.Card, shape)
                .border(1.dp, BkColor.Line2, shape).clickable(enabled = !busy, role = Role.Button, onClick = onDismiss)
                .testTag("cancel.keep"),
            contentAlignment = Alignment.Center,
        ) {
            Text(stringResource(R.string.gara_cancel_keep),
                style = TextStyle(color = BkColor.Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold))
        }
    }
}

// Componenti comuni

@Composable
private fun RowIcon(vector: ImageVector?, calendarGlyph: Boolean = false) {
    // The fixed 28dp slot keeps labels aligned whether a row has an icon, the calendar glyph or
    // nothing. The glyph takes precedence over vector, which is why the date row passes null for
    // vector.
    Box(Modifier.width(28.dp), contentAlignment = Alignment.Center) {
        when {
            calendarGlyph -> CalendarGlyph(modifier = Modifier.size(23.dp))
            vector != null -> Icon(vector, contentDescription = null, tint = BkColor.Azure, modifier = Modifier.size(24.dp))
        }
    }
}

@Composable
private fun ValueRow(vector: ImageVector?, label: String, value: String, old: String?, tag: String,
                     calendarGlyph: Boolean = false, onClick: () -> Unit) {
    // clickable comes before padding, so the whole 64dp-minimum row, padding included, is the tap
    // target.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).clickable(role = Role.Button, onClick = onClick)
            .testTag(tag).padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        RowIcon(vector, calendarGlyph)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(label, style = TextStyle(color = BkColor.Muted, fontSize = 14.sp))
                // One check, old != null, drives both the changed badge and the struck-through
                // previous value.
                if (old != null) ChangedBadge()
            }
            // FlowRow lets the struck-through old value wrap under the new one when both don't
            // fit. alignByBaseline lines up the 17sp and 15sp texts on a shared baseline.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(value, modifier = Modifier.alignByBaseline(),
                    style = TextStyle(color = BkColor.Ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
                if (old != null) Text(old, modifier = Modifier.alignByBaseline(),
                    style = TextStyle(color = BkColor.Faint, fontSize = 15.sp, textDecoration = TextDecoration.LineThrough))
            }
        }
        BkRowChevron()
    }
}

@Composable
private fun ControlRow(vector: ImageVector?, label: String, changed: Boolean, modifier: Modifier = Modifier, control: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).then(modifier).padding(horizontal = 18.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        RowIcon(vector)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label, maxLines = 2, style = TextStyle(color = BkColor.Ink, fontSize = 17.sp))
            if (changed) ChangedBadge()
        }
        control()
    }
}

@Composable
private fun ChangedBadge() {
    // softWrap false and maxLines 1 keep the badge on a single line inside narrow label columns.
    Text(
        stringResource(R.string.gara_changed).uppercase(),
        modifier = Modifier.background(BkColor.AmberBg, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
        softWrap = false,
        maxLines = 1,
        style = TextStyle(color = BkCustomer.Colors.AmberText, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp),
    )
}

@Composable
private fun AmberWarning(title: String?, body: String) {
    // mergeDescendants makes screen readers read the title and body as one element; the icon has
    // no description.
    Row(
        modifier = Modifier.fillMaxWidth().background(BkColor.AmberBg, RoundedCornerShape(BkCustomer.Radius.Card))
            .padding(16.dp).semantics(mergeDescendants = true) {}.testTag("edit.warning"),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top,
    ) {
        Icon(Icons.Outlined.WarningAmber, contentDescription = null, tint = BkColor.Amber, modifier = Modifier.size(24.dp))
        // When a title is given, it is drawn bold in amber text and followed by a space, then the
        // body. A null title leaves just the body.
        Text(buildAnnotatedString {
            if (title != null) {
                withStyle(SpanStyle(color = BkCustomer.Colors.AmberText, fontWeight = FontWeight.Bold)) { append(title) }
                append(" ")
            }
            append(body)
        }, modifier = Modifier.weight(1f), style = TextStyle(color = BkColor.Ink, fontSize = 16.sp, lineHeight = 22.sp))
    }
}

@Composable
private fun ReasonChip(text: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    // The chip uses the RadioButton role because the cancel sheet lets only one reason be chosen
    // at a time. Selection changes the fill, the border width and color, and the text weight.
    Text(
        text = text,
        modifier = Modifier.clip(CircleShape)
            .background(if (selected) BkColor.Glow.copy(alpha = 0.18f) else BkColor.Card, CircleShape)
            .border(if (selected) 1.5.dp else 1.dp, if (selected) BkColor.Azure2 else BkColor.Line2, CircleShape)
            .clickable(role = Role.RadioButton, onClick = onClick).testTag(tag).padding(horizontal = 16.dp, vertical = 10.dp),
        style = TextStyle(
            color = if (selected) BkColor.Azure2 else BkColor.Ink, fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        ),
    )
}

@Composable
private fun DangerButton(title: String, busy: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(BkCustomer.Radius.Card)
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).clip(shape).background(BkColor.Danger, shape)
            .clickable(enabled = !busy, role = Role.Button, onClick = onClick).testTag("cancel.confirm"),
        contentAlignment = Alignment.Center,
    ) {
        // While busy, a white spinner replaces the title and clicks are disabled, so the cancel
        // request cannot be sent twice.
        if (busy) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(title, style = TextStyle(color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold))
    }
}
