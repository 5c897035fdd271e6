/*
 * Renders one selectable tour operator card inside the booking form, built from an
 * OperatorCardData, a party size and the localized Strings. The card's modifier, header row,
 * optional price line and status line all read from that single data object. Clicking and
 * selection are driven by data.onClick and data.selected, and FormCard draws the selected state.
 * The status variant decides both the card's opacity and which status row appears at the bottom.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.customer.R
import it.selvitro.customer.app.Strings
import it.selvitro.customer.features.form.FormCard
import it.selvitro.customer.features.form.FormColors
import it.selvitro.customer.features.form.StatusLine
import it.selvitro.customer.format.Money

// Card for one tour operator: its identity, price and status line.
@Composable
private fun OperatorCard(data: OperatorCardData, people: Int, strings: Strings) {
    // Reading onClick into a local lets the null check below narrow it to a non-null lambda.
    val onClick = data.onClick
    FormCard(
        (if (onClick != null) {
            Modifier.clickable(role = Role.RadioButton, onClick = onClick)
        } else {
            Modifier
        }).alpha(if (data.status == OperatorCardData.Status.Full) 0.55f else 1f)
            .testTag("tour.operator.${data.key}"),
        selected = data.selected,
        contentPadding = 16.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // A 42dp navy circle holding the white initials that TourRequestRules.initials
                // derives from the operator name.
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .background(FormColors.navy, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = TourRequestRules.initials(data.name),
                        style = TextStyle(color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                    )
                }
                // weight(1f) gives the name all the row width left over, which pushes the price
                // column to the trailing edge; long names wrap to at most two lines.
                Text(
                    text = data.name,
                    style = TextStyle(color = FormColors.navy, fontSize = 19.sp, fontWeight = FontWeight.Bold),
                    modifier = Modifier.weight(1f).testTag("tourRequest.operator"),
                    maxLines = 2,
                )
                // As with onClick, the local val allows the null check to narrow the type. When
                // total is null, the whole price column is omitted.
                val total = data.total
                if (total != null) {
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            text = Money.eur(total, strings.language),
                            style = TextStyle(color = FormColors.navy, fontSize = 24.sp, fontWeight = FontWeight.Bold),
                        )
                        Text(
                            text = if (people == 1) {
                                strings.get(R.string.form_tour_people_one)
                            } else {
                                strings.get(R.string.form_tour_people_many, people)
                            },
                            style = TextStyle(color = FormColors.grey, fontSize = 13.sp),
                        )
                    }
                }
            }
            // The price line is skipped when it is empty or only whitespace.
            if (data.priceLine.isNotBlank()) {
                Text(
                    data.priceLine,
                    style = TextStyle(color = FormColors.grey, fontSize = 14.sp),
                )
            }
            // Binding status in the subject lets the Pay branch read status.now after the type
            // check; the other variants are matched directly.
            when (val status = data.status) {
                is OperatorCardData.Status.Pay -> StatusLine(
                    icon = Icons.Outlined.Bolt,
                    text = strings.get(R.string.form_tour_pay_now, Money.eur(status.now, strings.language)),
                    iconTint = FormColors.ok,
                    modifier = Modifier.testTag("tour.status.pay"),
                )
                // On-request operators show a schedule icon tinted amber.
                OperatorCardData.Status.Request -> StatusLine(
                    icon = Icons.Outlined.Schedule,
                    text = strings.get(R.string.form_tour_on_request),
                    iconTint = FormColors.amberInk,
                    modifier = Modifier.testTag("tour.status.request"),
                )
                // Full operators show a grey schedule row, matching the dimmed card opacity set
                // above.
                OperatorCardData.Status.Full -> StatusLine(
                    icon = Icons.Outlined.Schedule,
                    text = strings.get(R.string.form_tour_full),
                    iconTint = FormColors.grey,
                    modifier = Modifier.testTag("tour.status.full"),
                )
                // While loading, a small 18dp spinner stands in place of the status row.
                OperatorCardData.Status.Loading -> CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = FormColors.royal,
                )
                // None renders nothing, leaving no status row.
                OperatorCardData.Status.None -> Unit
            }
        }
    }
}
