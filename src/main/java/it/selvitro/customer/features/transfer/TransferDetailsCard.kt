/*
 * Renders the transfer quote's detail card and writes the user's choices straight back into the
 * mutable TransferQuoteModel. TransferDetailsCard lays out four rows. The date and time rows only
 * flip saveable flags. The pax and luggage rows edit the model in place. Those flags make
 * TransferDatePicker or TransferTimePicker appear after the card. Each dialog keeps its own picker
 * state, copies it into the model only when OK is pressed, and then calls its close callback to
 * clear the flag. The enabled flag gates every row, so a disabled card shows its values but takes
 * no edits.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Luggage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.LocalAppLanguage
import it.selvitro.customer.features.product.CountStepper
import it.selvitro.customer.format.DateLabels

import java.time.LocalDate
import java.time.LocalTime

// Date + time open a real Material 3 picker (no keyboard); pax and luggage are in-card
// tappable controls. Rows keep a ≥48dp touch target.
@Composable
internal fun TransferDetailsCard(model: TransferQuoteModel, enabled: Boolean) {
    val lang = LocalAppLanguage.current
    // rememberSaveable keeps these open-dialog flags across activity recreation such as rotation,
    // so a picker that was open comes back open.
    var showDate by rememberSaveable { mutableStateOf(false) }
    var showTime by rememberSaveable { mutableStateOf(false) }
    BkCustomerCard(Modifier.fillMaxWidth(), 0.dp) {
        // Tapping this row only sets showDate; model.date is written later, by the dialog's
        // confirm button.
        PickerRow(
            icon = { RowIcon(Icons.Outlined.CalendarMonth) },
            label = stringResource(R.string.transfer_date),
            value = DateLabels.weekdayDayMonthYear(model.date, lang),
            tag = "transfer.date",
            enabled = enabled,
        ) { showDate = true }
        Divider()
        PickerRow(
            icon = { RowIcon(Icons.Outlined.AccessTime) },
            label = stringResource(R.string.transfer_time),
            value = model.timeString,
            tag = "transfer.time",
            enabled = enabled,
        ) { showTime = true }
        Divider()
        val paxLabel = stringResource(R.string.transfer_pax)
        PlainRow(icon = Icons.Outlined.Group, label = paxLabel) {
            // The range 1..8 is handed to CountStepper, and its change callback assigns model.pax
            // directly, so no local copy has to be kept in sync.
            CountStepper(model.pax, 1..8, { model.pax = it }, paxLabel, "transfer.pax",
                enabled = enabled)
        }
        Divider()
        // The toggleable modifier makes the whole row, label included, flip largeLuggage.
        // Role.Switch gives the row switch semantics for accessibility.
        PlainRow(
            icon = Icons.Outlined.Luggage,
            label = stringResource(R.string.transfer_luggage),
            modifier = Modifier.toggleable(
                value = model.largeLuggage, enabled = enabled, role = Role.Switch,
                onValueChange = { model.largeLuggage = it },
            ).testTag("transfer.luggage"),
        ) {
            // With onCheckedChange null the Switch only displays the value, so a tap is handled
            // once, by the row that carries the toggle and the test tag.
            Switch(
                checked = model.largeLuggage, onCheckedChange = null, enabled = enabled,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = BkColor.azure,
                    checkedBorderColor = BkColor.azure,
                ),
            )
        }
    }
    // Both dialogs are emitted outside the card. Each close callback resets its flag, which drops
    // the dialog from composition.
    if (showDate) TransferDatePicker(model) { showDate = false }
    if (showTime) TransferTimePicker(model) { showTime = false }
}

/**
 * The 18dp inset matches the rows' horizontal padding, so separators line up with the row content.
 */
@Composable
private fun Divider() = BkSeparator(Modifier.padding(horizontal = 18.dp))

/**
 * The content description is null because the label text next to the icon already names the row.
 */
@Composable
internal fun RowIcon(vector: androidx.compose.ui.graphics.vector.ImageVector) =
    Icon(vector, null, Modifier.size(24.dp), tint = BkColor.azure)

@Composable
private fun PickerRow(icon: @Composable () -> Unit, label: String, value: String, tag: String, enabled: Boolean, onClick: () -> Unit) {
    // clickable and the test tag are applied before padding, so the tap area and ripple cover the
    // whole padded row. The 60dp minimum height is measured on that same outer box.
    Row(
        Modifier.fillMaxWidth().defaultMinSize(minHeight = 60.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .testTag(tag).padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 28dp icon slot keeps the labels of PickerRow and PlainRow aligned in one column.
        Box(Modifier.width(28.dp), contentAlignment = Alignment.Center) { icon() }
        // weight(1f) takes the leftover width and pushes the chevron to the trailing edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            androidx.compose.material3.Text(label, style = androidx.compose.ui.text.TextStyle(color = BkColor.muted, fontSize = 14.sp))
            androidx.compose.material3.Text(
                value,
                style = androidx.compose.ui.text.TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold),
            )
        }
        // The chevron is decorative, so it has no content description.
        Icon(Icons.Outlined.KeyboardArrowDown, null, Modifier.size(24.dp), tint = BkColor.azure)
    }
}

@Composable
private fun PlainRow(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, modifier: Modifier = Modifier, control: @Composable () -> Unit) {
    // The caller's modifier is inserted before padding, so a toggleable passed in covers the full
    // padded row, as clickable does in PickerRow.
    Row(
        Modifier.fillMaxWidth().defaultMinSize(minHeight = 60.dp)
            .then(modifier).padding(horizontal = 18.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(28.dp), contentAlignment = Alignment.Center) { RowIcon(icon) }
        // With weight(1f) and up to three lines, a long label wraps instead of pushing the control
        // off the row.
        androidx.compose.material3.Text(
            label,
            Modifier.weight(1f),
            maxLines = 3,
            style = androidx.compose.ui.text.TextStyle(color = BkColor.muted, fontSize = 14.sp),
        )
        // The control keeps its natural width at the end of the row.
        control()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TransferDatePicker(model: TransferQuoteModel, onClose: () -> Unit) {
    // The cutoff day is taken in the DateLabels.ROME zone rather than the device zone, so every
    // phone disables the same days.
    val today = LocalDate.now(DateLabels.ROME)
    // The initial selection is read only when the state is first remembered, so later changes to
    // model.date do not move it while the dialog is open.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = PickerDays.toMillis(model.date),
        // Only today and later days (Rome time) can be picked.
        selectableDates = object : SelectableDates {
            // isBefore is strict. If today is 10 March, a day converting to 9 March is disabled
            // and 10 March stays selectable.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                !PickerDays.fromMillis(utcTimeMillis).isBefore(today)

            // Earlier years are hidden from year selection; within the current year, the day rule
            // still blocks past days.
            override fun isSelectableYear(year: Int): Boolean = year >= today.year
        },
    )
    // The same colors object goes to both the dialog and the picker so their container colors
    // match.
    val colors = DatePickerDefaults.colors(
        containerColor = BkColor.card,
        selectedDayContainerColor = BkColor.azure,
        todayContentColor = BkColor.azure,
        todayDateBorderColor = BkColor.azure,
    )
    // Back, tapping outside and Cancel all just call onClose. On OK, a null selectedDateMillis
    // leaves model.date unchanged.
    DatePickerDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { model.date = PickerDays.fromMillis(it) }
                onClose()
            }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text(stringResource(android.R.string.cancel)) }
        },
        colors = colors,
    ) {
        // showModeToggle = false removes the switch to text entry, so only the calendar grid is
        // offered.
        DatePicker(state, Modifier.testTag("transfer.date.picker"), colors = colors, showModeToggle = false)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TransferTimePicker(model: TransferQuoteModel, onClose: () -> Unit) {
    // The state starts from the model, so 18:30 opens with hour 18 and minute 30. is24Hour = true
    // shows 0–23 whatever the device setting.
    val state = rememberTimePickerState(
        initialHour = model.time.hour,
        initialMinute = model.time.minute,
        is24Hour = true,
    )
    // OK builds a LocalTime from the selected hour and minute, with seconds zero, and replaces
    // model.time. Dismiss and Cancel leave it untouched.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = {
                model.time = LocalTime.of(state.hour, state.minute)
                onClose()
            }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text(stringResource(android.R.string.cancel)) }
        },
        text = {
            TimePicker(
                state,
                Modifier.testTag("transfer.time.picker"),
                colors = TimePickerDefaults.colors(
                    selectorColor = BkColor.azure,
                    timeSelectorSelectedContainerColor = BkColor.glow,
                ),
            )
        },
        containerColor = BkColor.card,
    )
}
