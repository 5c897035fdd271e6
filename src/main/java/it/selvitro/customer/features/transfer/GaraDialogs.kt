/*
 * Shared Compose pieces for small edit dialogs: a styled text field, a dialog frame with Salva and
 * Elimina or Annulla buttons, a text-only dialog built from both, a segmented selector, and date
 * and time pickers. Values flow out only through callbacks. The text dialog keeps a draft and
 * hands it over on Salva, and the pickers call onPick and then onClose. Visibility is owned by the
 * caller, which must stop composing a dialog once onClose fires. The selector holds no state of
 * its own, so the caller must feed the chosen index back through selected.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.format.DateLabels

import java.time.LocalDate
import java.time.LocalTime

/** Nota piccola sotto un campo. */
@Composable
fun GaraNote(text: String) {
    Text(
        text = text,
        style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
    )
}

/** Campo testuale in stile dei dialog (sfondo card, bordo sottile, raggio tile). */
@Composable
fun GaraTextField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    tag: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    maxLength: Int = 200,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
    leading: (@Composable () -> Unit)? = null,
) {
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    // take keeps only the first maxLength characters of every edit, so pasting 250 characters with
    // the default 200 stores the first 200. maxLength must not be negative, because take throws on
    // a negative count.
    BasicTextField(
        value = value,
        // tetto morbido a maxLength caratteri
        onValueChange = { onChange(it.take(maxLength)) },
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line2, shape)
            .padding(horizontal = 14.dp)
            .semantics { contentDescription = placeholder }
            .testTag(tag),
        textStyle = TextStyle(color = BkColor.ink, fontSize = 16.sp),
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(capitalization = capitalization),
        cursorBrush = SolidColor(BkColor.azure),
        decorationBox = { inner ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.padding(vertical = 14.dp),
            ) {
                // The optional leading slot sits before the text, spaced 10dp from it, and takes
                // only the width it needs.
                leading?.invoke()
                // weight(1f) gives the text area all the width left over after the leading slot.
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only while value is empty. It is drawn before inner,
                    // so the cursor and typed text sit on top of it at the same start position.
                    if (value.isEmpty()) {
                        Text(placeholder, style = TextStyle(color = BkColor.faint, fontSize = 16.sp))
                    }
                    inner()
                }
            }
        },
    )
}

/**
 * Dialog con il solo campo testuale (e una nota opzionale sotto).
 * [onClear] null ⇒ il tasto secondario è "Annulla".
 */
@Composable
fun GaraTextDialog(
    title: String,
    initial: String,
    placeholder: String,
    tag: String,
    maxLength: Int = 200,
    onClear: (() -> Unit)? = null,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
    note: String? = null,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // initial is read only when the state is first created, and later changes to it are ignored
    // while the dialog stays composed. rememberSaveable keeps the draft across configuration
    // changes, and nothing reaches the caller until Salva is pressed.
    var value by rememberSaveable { mutableStateOf(initial) }
    // onConfirm receives the trimmed draft, so "  Roma " arrives as "Roma". Dismissing by back or an
    // outside tap calls only onDismiss and drops the draft.
    GaraDialog(
        title = title,
        onDismiss = onDismiss,
        onConfirm = {
            onConfirm(value.trim())
            onDismiss()
        },
        // Elimina = rimuovi il valore E chiudi il dialog.
        onClear = onClear?.let { remove -> { remove(); onDismiss() } },
    ) {
        // The field writes straight into the local draft, and maxLength is applied inside
        // GaraTextField before the draft changes.
        GaraTextField(
            value = value,
            onChange = { value = it },
            placeholder = placeholder,
            tag = tag,
            maxLength = maxLength,
            capitalization = capitalization,
        )
        // The note, when given, is the second item in the dialog column and sits 12dp below the
        // field.
        note?.let { GaraNote(it) }
    }
}

/**
 * Scaffold del dialog di modifica: sfondo card, titolo ink bold, contenuto libero in colonna,
 * e i tasti Salva / Elimina o Annulla come pulsanti di testo. [onClear] null ⇒ il tasto
 * secondario è "Annulla", altrimenti "Elimina".
 */
@Composable
fun GaraDialog(
    title: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onClear: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Back and outside taps map to onDismiss. Salva calls onConfirm only, so the dialog does not close
    // itself, and a caller's onConfirm must also close it, as GaraTextDialog's does.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(title, style = TextStyle(color = BkColor.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold))
        },
        text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { content() } },
        containerColor = BkColor.card,
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.testTag("gara.dialog.save")) {
                Text("Salva", style = TextStyle(color = BkColor.azure, fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
            }
        },
        dismissButton = {
            if (onClear != null) {
                // Elimina calls onClear as given, with no close of its own, so closing after a
                // removal is up to the caller.
                TextButton(onClick = onClear, modifier = Modifier.testTag("gara.dialog.remove")) {
                    Text("Elimina", style = TextStyle(color = BkColor.deny, fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
                }
            } else {
                // Annulla behaves like a dismissal and only calls onDismiss.
                TextButton(onClick = onDismiss) {
                    Text("Annulla", style = TextStyle(color = BkColor.muted, fontSize = 16.sp))
                }
            }
        },
    )
}

/**
 * Controllo segmentato: contenitore `segBg` a larghezze uguali, segmento attivo in rilievo
 * (sfondo card) con testo ink semibold, altezza minima 44dp per segmento.
 */
@Composable
fun GaraSegmented(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    tag: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 16.sp,
) {
    // The 4dp padding exposes the segBg container around the segments, and the 2dp gaps separate
    // them.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(BkColor.segBg, RoundedCornerShape(14.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A selected value outside 0 until labels.size, such as -1, leaves every segment
        // unhighlighted.
        labels.forEachIndexed { index, label ->
            val isSelected = index == selected
            val segShape = RoundedCornerShape(11.dp)
            // weight(1f) gives each option an equal share of the width. clip comes before
            // clickable, so the press ripple follows the rounded segment shape.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .clip(segShape)
                    .background(if (isSelected) BkColor.card else BkColor.segBg, segShape)
                    .clickable(role = Role.RadioButton) { onSelect(index) }
                    .testTag("$tag.$index")
                    .padding(horizontal = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                // softWrap = false and maxLines = 1 keep every label on a single line. Long labels
                // are not wrapped to a second line.
                Text(
                    text = label,
                    softWrap = false,
                    maxLines = 1,
                    style = TextStyle(
                        color = if (isSelected) BkColor.ink else BkColor.muted,
                        fontSize = fontSize,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                )
            }
        }
    }
}

/**
 * Date picker Material 3 in un dialog: selezionabili solo le date da oggi in poi
 * (fuso di Roma), con i colori BKeys.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GaraDatePicker(
    initial: LocalDate,
    onPick: (LocalDate) -> Unit,
    onClose: () -> Unit,
) {
    // today is computed in the DateLabels.ROME zone on every recomposition, and the
    // SelectableDates object below captures it.
    val today = LocalDate.now(DateLabels.ROME)
    // The initial selection is converted to millis by PickerDays.toMillis and is used only when
    // the state is first created.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = PickerDays.toMillis(initial),
        selectableDates = object : SelectableDates {
            // Each calendar cell is converted back with PickerDays.fromMillis. Because the test is
            // not-before, today itself stays selectable and only earlier days are disabled.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                !PickerDays.fromMillis(utcTimeMillis).isBefore(today)

            // Only years before the current one are excluded from the year list. Past days within
            // the current year are still blocked per day by isSelectableDate.
            override fun isSelectableYear(year: Int): Boolean = year >= today.year
        },
    )
    // The same colors go to both the dialog and the picker, so the picker surface matches the
    // dialog container.
    val dialogColors = DatePickerDefaults.colors(
        containerColor = BkColor.card,
        selectedDayContainerColor = BkColor.azure,
        todayDateBorderColor = BkColor.azure,
        todayContentColor = BkColor.azure,
    )
    DatePickerDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = {
                    state.selectedDateMillis?.let { onPick(PickerDays.fromMillis(it)) }
                    onClose()
                },
            ) { Text("Salva", style = TextStyle(color = BkColor.azure, fontWeight = FontWeight.SemiBold)) }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("Annulla", style = TextStyle(color = BkColor.muted)) }
        },
        colors = dialogColors,
    ) {
        // showModeToggle = false leaves only the calendar view, with no switch to typed date
        // entry.
        DatePicker(state = state, colors = dialogColors, showModeToggle = false)
    }
}

/**
 * Time picker Material 3 in un dialog, formato 24 ore, con i colori BKeys.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GaraTimePicker(
    initial: LocalTime,
    onPick: (LocalTime) -> Unit,
    onClose: () -> Unit,
) {
    // Only the hour and minute of initial reach the state. is24Hour keeps hour in 0..23.
    val state = rememberTimePickerState(initialHour = initial.hour, initialMinute = initial.minute, is24Hour = true)
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = {
                    onPick(LocalTime.of(state.hour, state.minute))
                    onClose()
                },
            ) { Text("Salva", style = TextStyle(color = BkColor.azure, fontWeight = FontWeight.SemiBold)) }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("Annulla", style = TextStyle(color = BkColor.muted)) }
        },
        text = {
            TimePicker(
                state = state,
                colors = TimePickerDefaults.colors(
                    selectorColor = BkColor.azure,
                    timeSelectorSelectedContainerColor = BkColor.glow,
                ),
            )
        },
        containerColor = BkColor.card,
    )
}
