/*
 * Shows a modal bottom sheet where the customer writes a cancel or change request for a ride and
 * sends it to the operator. The caller owns the `sending`, `failed` and `sent` flags and
 * recomposes the sheet as they change, while the sheet itself holds only the typed text. The send
 * action hands that text back through `onSend`. Once `sent` becomes true, the form gives way to a
 * confirmation. Swiping, tapping outside or pressing the close button all end in `onDismiss`.
 */
package it.selvitro.customer.features.tripdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.IconButtonLook

/**
 * Sheet for contacting the operator — modify or cancel a ride.
 *
 *  - a writable sheet: a text field for the request (cancel) or the change
 *    (modify), a note naming the operator, the send action, and — once `sent`
 *    is true — a confirmation with a close button in place of the form.
 */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun OperatorRequestSheet(
    type: TripDetailText.RequestType,
    operator: String,
    sending: Boolean,
    failed: Boolean,
    sent: Boolean,
    s: Strings,
    onSend: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // A fresh field per request type: keyed on `type` so text typed for one
    // kind of request does not carry over to the other.
    var text by rememberSaveable(type) { mutableStateOf("") }
    // Only CANCEL counts as a cancellation, so every other request type gets the change title and
    // placeholder.
    val isCancel = type == TripDetailText.RequestType.CANCEL
    // Opens fully expanded, skipping the partially expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // ModalBottomSheet calls onDismissRequest on a swipe down, a tap on the scrim or back; the
    // sheet stays on screen until the caller stops composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = BkColor.screen,
    ) {
        // imePadding lifts the content above the keyboard so the field and send button stay
        // reachable while typing, and navigationBarsPadding keeps the bottom clear of the system
        // navigation bar.
        Column(
            modifier =
                Modifier.fillMaxWidth()
                    .imePadding()
                    .navigationBarsPadding()
                    .padding(horizontal = BkCustomer.Spacing.page)
                    .padding(bottom = BkCustomer.Spacing.xl)
                    .testTag("tripRequest.sheet"),
            verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.l),
            horizontalAlignment = Alignment.Start,
        ) {
            // `sent` is checked before anything else, so once it is true the `sending` and
            // `failed` flags no longer affect what is shown.
            if (sent) {
                // Confirmation replaces the form once the request has been sent.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
                ) {
                    // The icon has no content description because the text below it carries the
                    // message for screen readers.
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = BkColor.ok,
                    )
                    Text(
                        text = TripDetailText.requestSent(operator, s),
                        modifier = Modifier.testTag("tripRequest.sent"),
                        textAlign = TextAlign.Center,
                        style = TextStyle(color = BkColor.ink, fontSize = 17.sp),
                    )
                    // The close button uses the same onDismiss as swiping the sheet away, so the
                    // caller sees one path for both.
                    BkIconButton(
                        text = s.get(R.string.common_close),
                        look = IconButtonLook.Primary,
                        onClick = onDismiss,
                    )
                }
                // Returning from the Column lambda skips the form entirely; the typed text is
                // still held by rememberSaveable above, outside this lambda.
                return@Column
            }
            // Marking the title as a heading lets screen readers jump to it; its wording follows
            // isCancel.
            Text(
                text = s.get(
                    if (isCancel) R.string.trip_detail_request_cancel else R.string.trip_detail_request_change
                ),
                modifier = Modifier.semantics { heading() },
                style = TextStyle(color = BkColor.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold),
            )
            // The field is disabled while sending so the text cannot change mid-request. A paste
            // that would bring the text to 1600 characters is dropped whole, leaving the previous
            // value, rather than being cut to 1500.
            OutlinedTextField(
                value = text,
                onValueChange = {
                    // Input longer than 1500 characters is rejected.
                    if (it.length <= 1500) text = it
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp).testTag("tripRequest.text"),
                enabled = !sending,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = BkColor.card,
                    unfocusedContainerColor = BkColor.card,
                    focusedBorderColor = BkColor.azure,
                    unfocusedBorderColor = BkColor.line2,
                ),
                placeholder = {
                    Text(
                        text = s.get(
                            if (isCancel) R.string.trip_request_hint_cancel else R.string.trip_request_hint_change
                        )
                    )
                },
            )
            // The note names the operator by the `operator` string passed in, the same one used in
            // the confirmation.
            Text(
                text = TripDetailText.requestNote(operator, s),
                style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
            )
            // The error sits beside the form without disabling anything, so the user can press
            // send again with the same text.
            if (failed) {
                // A failed send leaves the form and the typed text in place.
                Text(
                    text = s.get(R.string.trip_request_failed),
                    style = TextStyle(color = BkCustomer.Colors.dangerInk, fontSize = 14.sp),
                )
            }
            // The button works only when no send is in flight and requestMessage(text) returns
            // non-null. onSend still receives the raw `text`, not requestMessage's result. While
            // sending, the label switches to the sending string.
            BkIconButton(
                text = s.get(if (sending) R.string.trip_request_sending else R.string.trip_request_send),
                look = IconButtonLook.Primary,
                onClick = { onSend(text) },
                modifier = Modifier.testTag("tripRequest.send"),
                enabled = !sending && TripDetailText.requestMessage(text) != null,
            )
        }
    }
}
