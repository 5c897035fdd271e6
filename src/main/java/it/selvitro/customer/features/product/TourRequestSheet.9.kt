/*
 * Builds the payment line and the completion panel of a tour request sheet. splitLine joins a
 * pay-now sentence and an optional pay-later sentence, and appendBolding bolds each formatted euro
 * amount inside its localized text. Done reads the model's phase to pick a headline, body and
 * reference, then stacks them centered under a round status icon.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.features.booking.RequestCopy
import it.selvitro.customer.format.Money

/**
 * The wording flags are checked in order: experience wins over ncc, which wins over the default
 * boarding wording. The pay-later part is added only when later is strictly positive. For example,
 * later = 0 or a negative value yields the pay-now sentence alone.
 */
fun splitLine(
    now: Double,
    later: Double,
    operatorName: String,
    strings: Strings,
    ncc: Boolean = false,
    experience: Boolean = false,
): AnnotatedString {
    // The same formatted string is used as the search key in appendBolding. The amount is bolded
    // only if the localized template embeds this exact text.
    val nowStr = Money.eur(now, strings.language)
    return buildAnnotatedString {
        // Bold the amount only.
        appendBolding(strings.get(R.string.tours_short_pay_now, nowStr), nowStr)
        if (later > 0) {
            val laterStr = Money.eur(later, strings.language)
            append(" · ")
            appendBolding(
                when {
                    experience -> strings.get(R.string.tours_exp_pay_operator, operatorName, laterStr)
                    ncc -> strings.get(R.string.tours_ncc_pay_driver, operatorName, laterStr)
                    else -> strings.get(R.string.tours_short_pay_board, operatorName, laterStr)
                },
                laterStr,
            )
        }
    }
}

/**
 * For example, text "Pay 10 € now" with amount "10 €" gives i = 4. "Pay " is appended plain, "10
 * €" in bold ink, and " now" plain.
 */
private fun AnnotatedString.Builder.appendBolding(text: String, amount: String) {
    // Bolds the first occurrence of the amount; without one the text is appended plain.
    val i = text.indexOf(amount)
    if (i < 0) {
        append(text)
        return
    }
    append(text.substring(0, i))
    withStyle(SpanStyle(color = BkColor.ink, fontWeight = FontWeight.Bold)) {
        append(amount)
    }
    append(text.substring(i + amount.length))
}

@Composable
fun Done(model: TourRequestModel, strings: Strings) {
    // Booked picks the ncc note whenever model.ncc is non-null. Sent names hostName, or
    // realOperatorName when hostName is null. Any other phase yields no headline, an empty body
    // and an empty reference, so only the icon and a blank body line show.
    val (headline, body, reference) = when (val p = model.phase) {
        is TourRequestModel.Phase.Booked -> Triple(
            strings.get(R.string.tours_short_booked),
            strings.get(
                if (model.ncc != null) R.string.tours_ncc_pay_free_note
                else R.string.tours_short_pay_free_note,
                model.operatorLabel,
            ),
            p.ref,
        )
        is TourRequestModel.Phase.PaymentPending -> Triple(
            null,
            strings.get(R.string.tours_short_payment_pending),
            p.ref,
        )
        is TourRequestModel.Phase.Sent -> Triple(
            strings.get(R.string.booking_request_sent_title),
            RequestCopy.sentBody(strings, p.hostName ?: model.realOperatorName, p.respondBy),
            p.ref,
        )
        else -> Triple(null, "", "")
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = BkCustomer.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(48.dp)
                .background(BkColor.ok.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Only PaymentPending shows the schedule icon. Every other phase, including the
            // fallback case, shows the check.
            Icon(
                if (model.phase is TourRequestModel.Phase.PaymentPending) Icons.Outlined.Schedule
                else Icons.Outlined.Check,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = BkColor.ok,
            )
        }
        // The headline is null for PaymentPending and the fallback phase. The body below is then
        // drawn in ink instead of muted, so it becomes the main text.
        if (headline != null) {
            Text(
                headline,
                Modifier
                    .semantics { heading() }
                    .testTag("tourRequest.booked"),
                textAlign = TextAlign.Center,
                style = TextStyle(color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold),
            )
        }
        Text(
            body,
            Modifier.testTag("tourRequest.sent"),
            textAlign = TextAlign.Center,
            style = TextStyle(
                color = if (headline == null) BkColor.ink else BkColor.muted,
                fontSize = 16.sp,
            ),
        )
        // The reference line is skipped for the fallback phase and for any phase whose ref is an
        // empty string.
        if (reference.isNotEmpty()) {
            Text(
                strings.get(R.string.tours_short_ref, reference),
                Modifier.testTag("tourRequest.ref"),
                style = TextStyle(color = BkColor.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
