/*
 * Builds the text and one input widget for a tour request sheet: a bordered single-line text
 * field, a seat-and-date summary line, the request button's title and the note shown under that
 * button. The button title and the note both branch on the model's phase, on its footer action and
 * on whether an experience or ncc value is set. They look up localized resources through Strings
 * and format euro amounts with Money. None of these functions keeps state; each reads the model's
 * current values on every call.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.TourNcc
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.features.booking.RequestCopy
import it.selvitro.customer.format.Money

/**
 * Passes only the extra's key to the model's toggleExtra; no other field of the Extra is read.
 */
private fun extrasBlockLambda(model: TourRequestModel, extra: TourNcc.Extra) {
    model.toggleExtra(extra.key)
}

/**
 * Math.rint equals the value only for whole numbers, so 15.0 prints as "15" while 12.5 keeps its
 * decimal and prints "12.5".
 */
fun percent(value: Double): String =
    if (value == Math.rint(value)) "${value.toInt()}" else "$value"

/** A labelled, plainly-bordered text field. */
@Composable
fun RequestTextField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    tag: String,
    keyboard: KeyboardOptions,
) {
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Label(label)
        // The semantics modifier reuses the visible label as the content description, so
        // accessibility services announce the field by that same label.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = TextStyle(color = BkColor.ink, fontSize = 16.sp),
            cursorBrush = SolidColor(BkColor.azure),
            keyboardOptions = keyboard,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .background(BkColor.card, shape)
                .border(1.dp, BkColor.line2, shape)
                .padding(horizontal = BkCustomer.Spacing.m)
                .semantics { contentDescription = label }
                .testTag(tag),
            decorationBox = { inner ->
                Box(Modifier.padding(vertical = 14.dp), contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn only while the value is empty, and inner() comes
                    // after it, so the typed text and cursor sit on top inside the same
                    // start-centered Box.
                    if (value.isEmpty()) {
                        Text(placeholder, style = TextStyle(color = BkColor.faint, fontSize = 16.sp))
                    }
                    inner()
                }
            },
        )
    }
}

/** Seat count and date, joined by a middle dot. */
fun summaryLine(
    seats: Int,
    date: String,
    strings: Strings,
    ncc: Boolean = false,
): String {
    // The ncc flag picks the ncc singular and plural resources; otherwise the short-tour pair is
    // used, and strings.count receives the seat count along with both keys.
    val seatLabel = when {
        ncc -> strings.count(seats, R.string.tours_ncc_summary_one, R.string.tours_ncc_summary)
        else -> strings.count(seats, R.string.tours_short_summary_one, R.string.tours_short_summary)
    }
    // The seat label and the date, formatted in the strings' language, are joined by a middle dot
    // with a space on each side.
    return "$seatLabel \u00B7 ${TourDateLabels.summary(date, strings.language)}"
}

/**
 * The request button's wording. A paying footer shows the amount due now;
 * otherwise the plain request wording is used.
 */
fun buttonTitle(model: TourRequestModel, strings: Strings): String = when (model.phase) {
    // While sending, a Pay footer gets the short-tour sending text and any other footer gets the
    // generic booking sending text.
    TourRequestModel.Phase.Sending -> strings.get(
        if (model.footer is TourRequestModel.Action.Pay) {
            R.string.tours_short_sending
        } else {
            R.string.booking_request_sending
        },
    )
    // The Paying phase ignores both the footer and the experience.
    TourRequestModel.Phase.Paying -> strings.get(R.string.tours_short_pay_opening)
    else -> if (model.experience != null) {
        // For an experience, a Pay footer puts its amount due now into the book wording; any other
        // footer falls back to the plain request wording.
        val pay = model.footer as? TourRequestModel.Action.Pay
        pay?.let { strings.get(R.string.tours_exp_book, Money.eur(it.now, strings.language)) }
            ?: strings.get(R.string.tours_exp_request)
    } else {
        when (val pay = model.footer) {
            is TourRequestModel.Action.Pay ->
                strings.get(R.string.tours_short_pay_cta, Money.eur(pay.now, strings.language))
            else -> strings.get(R.string.booking_request_cta)
        }
    }
}

/** The note shown under the request button, depending on the footer action. */
fun footerNote(
    model: TourRequestModel,
    strings: Strings,
): String =
    when {
        // The experience check runs first, so an experience with ncc set still gets an experience
        // note, with the operator label as the format argument.
        model.experience != null -> strings.get(
            when (model.footer as? TourRequestModel.Action.Pay) {
                null -> R.string.tours_exp_request_note
                else -> R.string.tours_exp_pay_note
            },
            model.operatorLabel,
        )
        // A Pay footer picks the ncc or short-tour free-payment note; any other footer uses
        // RequestCopy with realOperatorName instead of operatorLabel.
        model.footer is TourRequestModel.Action.Pay -> if (model.ncc != null) {
            strings.get(R.string.tours_ncc_pay_free_note, model.operatorLabel)
        } else {
            strings.get(R.string.tours_short_pay_free_note, model.operatorLabel)
        }
        else -> RequestCopy.note(strings, model.realOperatorName)
    }
