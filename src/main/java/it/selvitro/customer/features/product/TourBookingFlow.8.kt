/*
 * Renders the third, details step of a tour request as a Compose screen that reads everything from
 * a TourRequestModel and writes user input straight back into it, so the model holds all form
 * state across recompositions. Display text such as the summary, image, footer and in-flight
 * button label comes from the helpers summary, heroUrl, footerNote and buttonTitle applied to the
 * model. The text inputs assign model.name, phone, pickupAddress and note directly on each change.
 * Control leaves the screen only through the onBack, onEdit and send callbacks, and the send
 * button reacts through model.canSend, model.isBusy and model.phase.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.customer.R
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.form.FormBottomBar
import it.selvitro.customer.features.form.FormButton
import it.selvitro.customer.features.form.FormCard
import it.selvitro.customer.features.form.FormColors
import it.selvitro.customer.features.form.FormField
import it.selvitro.customer.features.form.FormNavBar
import it.selvitro.customer.features.form.FormPhoneField
import it.selvitro.customer.features.form.FormStepHeader
import it.selvitro.customer.features.form.FormSummaryCard
import it.selvitro.customer.format.Money

// Details step of a tour request: summary, departure card, contact form and
// the bottom bar with the total and the send button.
@Composable
private fun DetailsStep(
    model: TourRequestModel,
    strings: Strings,
    shownName: String?,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    send: () -> Unit,
) {
    // The app graph is read here only to reach the session account for the email field below.
    val graph = LocalAppGraph.current
    val detail = model.detail
    // imePadding on the outer column lifts the whole layout, bottom bar included, above the soft
    // keyboard so the send button stays reachable while typing.
    Column(Modifier.fillMaxSize().imePadding()) {
        FormNavBar(detail.card.title, onBack)

        // weight(1f) gives the scrolling area only the height left after the nav bar and the
        // bottom bar, so the bar stays pinned and only the middle content scrolls.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            FormStepHeader(step = 3, title = stringResource(R.string.form_details_s3))

            // With shownName "Guest" and a card title "Boat tour", the title reads "Guest · Boat
            // tour"; with a null shownName it is just "Boat tour".
            FormSummaryCard(
                title = (shownName?.plus(" · ") ?: "") + detail.card.title,
                summary = summary(model, strings),
                onEdit = onEdit,
                imageUrl = heroUrl(detail),
                placeholderIcon = Icons.Outlined.Place,
            )

            // Departure time + meeting point.
            val place = model.departurePlace
            val time = model.departureTime
            // The card is hidden only when both the place and the time are missing.
            if (place != null || time != null) {
                FormCard(Modifier.testTag("tourRequest.departure"), padding = 16.dp) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Place, contentDescription = null, tint = FormColors.royal, modifier = Modifier.size(26.dp))
                        Column(Modifier.weight(1f)) {
                            Text(stringResource(R.string.form_tour_meeting), style = TextStyle(color = FormColors.grey, fontSize = 14.sp))
                            // listOfNotNull drops the missing part, so a place alone shows just
                            // the place, a time alone shows just the formatted at-time string, and
                            // both are joined with " · ".
                            Text(
                                listOfNotNull(place, time?.let { strings.get(R.string.form_tour_at_time, it) }).joinToString(" · "),
                                style = TextStyle(fontWeight = FontWeight.Bold, fontSize = 17.sp, color = FormColors.navy),
                            )
                        }
                    }
                }
            }

            FormCard(padding = 16.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(
                        stringResource(R.string.form_details_card),
                        modifier = Modifier.semantics { heading() },
                        style = TextStyle(fontWeight = FontWeight.Bold, fontSize = 18.sp, color = FormColors.navy),
                    )
                    // Each keystroke is written into model.name, and autocorrect is off so names
                    // are not rewritten.
                    FormField(
                        label = stringResource(R.string.form_details_name),
                        value = model.name,
                        onValueChange = { model.name = it },
                        testTag = "tourRequest.name",
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, autoCorrectEnabled = false),
                    )
                    val account = graph.session.account
                    // The email appears only when the session has an account with an email; it is
                    // disabled and its change handler ignores input, so it is shown but never
                    // stored in the model.
                    account?.email?.let {
                        FormField(label = stringResource(R.string.form_details_email), value = it, onValueChange = {}, testTag = "tourRequest.email", enabled = false)
                    }
                    FormPhoneField(label = stringResource(R.string.form_details_phone_wa), value = model.phone, onValueChange = { model.phone = it }, testTag = "tourRequest.phone")
                    // The pickup address is only asked when a transport is set.
                    if (model.transport != null) {
                        // If transport later becomes null the field disappears, but any
                        // pickupAddress already typed stays in the model.
                        FormField(
                            label = stringResource(R.string.form_tour_pickup),
                            value = model.pickupAddress,
                            onValueChange = { model.pickupAddress = it },
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                            testTag = "tourRequest.pickupAddress",
                        )
                    }
                    FormField(
                        label = stringResource(R.string.form_tour_note),
                        value = model.note,
                        onValueChange = { model.note = it },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        placeholder = stringResource(R.string.form_tour_note_ph),
                        testTag = "tourRequest.note",
                    )
                }
            }

            Text(
                footerNote(model, strings),
                modifier = Modifier.testTag("tourRequest.note.footer"),
                style = TextStyle(color = FormColors.grey, fontSize = 13.sp),
            )
            // An error line is added under the footer only while model.error is non-null.
            model.error?.let { Text(it, modifier = Modifier.testTag("tourRequest.error"), style = TextStyle(color = FormColors.danger, fontSize = 14.sp)) }
        }

        FormBottomBar {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                val action = model.action
                // pay is non-null only for a Pay action, and it decides both the deposit line and
                // the button label below.
                val pay = action as? TourRequestModel.Action.Pay
                // The total column is composed only when a quote with a total exists; without it
                // the weighted button fills the whole row.
                model.quote?.total?.let { total ->
                    Column(modifier = Modifier.testTag("tourRequest.total")) {
                        Text(
                            stringResource(R.string.form_total, Money.eur(total, strings.language)),
                            style = TextStyle(fontWeight = FontWeight.Bold, fontSize = 19.sp, color = FormColors.navy),
                        )
                        // For a Pay action the line shows the amount due now, for example a total
                        // of 120 with pay.now of 30 shows the 120 total above a deposit line for
                        // 30; otherwise it says payment comes later.
                        Text(
                            if (pay != null) stringResource(R.string.form_deposit_today, Money.eur(pay.now, strings.language))
                            else stringResource(R.string.form_pay_after),
                            style = TextStyle(color = FormColors.grey, fontSize = 14.sp),
                        )
                    }
                }
                val phase = model.phase
                // Outside the Sending and Paying phases the label is a fixed string chosen by
                // whether payment follows; during those phases buttonTitle supplies it from the
                // model.
                val title = if (phase != TourRequestModel.Phase.Sending && phase != TourRequestModel.Phase.Paying) {
                    stringResource(if (pay != null) R.string.form_to_payment else R.string.form_send_request)
                } else {
                    buttonTitle(model, strings)
                }
                // enabled follows model.canSend and the spinner follows model.isBusy, which are
                // read separately from the model, while the click goes straight to the send
                // callback.
                FormButton(
                    title,
                    onClick = send,
                    modifier = Modifier.weight(1f).testTag("tourRequest.send"),
                    primary = true,
                    enabled = model.canSend,
                    loading = model.isBusy,
                )
            }
        }
    }
}
