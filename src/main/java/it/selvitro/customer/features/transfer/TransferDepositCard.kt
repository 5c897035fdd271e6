/*
 * Renders the deposit card of a transfer quote: a tinted circular card icon beside a label and a
 * flowing row holding the optional deposit amount and balance. Both amounts are formatted with
 * Money.eurExact for the app language read from LocalAppLanguage. Each amount is composed only
 * when its quote field is non-null. The card merges its descendants' semantics and carries the
 * test tag transfer.deposit, so accessibility services and UI tests treat it as one node.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.TransferQuote
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.LocalAppLanguage
import it.selvitro.customer.format.Money

/**
 * Deposit card for a transfer quote.
 *
 * The deposit amount and the balance are each shown only when the quote exposes them.
 */
@Composable
fun TransferDepositCard(quote: TransferQuote) {
    // Read once here so the deposit and the balance are formatted for the same language.
    val language = LocalAppLanguage.current
    BkCustomerCard(modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) { }.testTag("transfer.deposit"), elevation = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The background alpha is half of glow's own alpha, so a glow alpha of 0.4 gives 0.2.
            Box(
                Modifier.size(44.dp).background(BkColor.glow.copy(alpha = BkColor.glow.alpha * 0.5f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative, so it has no description; the merged node is announced
                // through its texts.
                Icon(Icons.Outlined.CreditCard, contentDescription = null, modifier = Modifier.size(22.dp), tint = BkColor.azure)
            }
            // The weight gives this column the width left after the 44dp icon and the 14dp gap.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(stringResource(R.string.transfer_deposit), style = TextStyle(color = BkColor.muted, fontSize = 14.sp))
                // If the amount and the balance don't fit on one line, the balance wraps onto the
                // next line.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    quote.deposit?.let { deposit ->
                        val deposit = Money.eurExact(deposit, language)
                        // maxLines and softWrap keep the amount on one line. Baseline alignment
                        // lines up its 20sp text with the 14sp balance.
                        Text(
                            deposit,
                            style = TextStyle(
                                color = BkCustomer.Colors.amberText,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                            maxLines = 1,
                            softWrap = false,
                            modifier = Modifier.alignByBaseline(),
                        )
                    }
                    // If both fields are null, only the label is shown.
                    quote.balance?.let { balance ->
                        val bal = stringResource(R.string.transfer_balance)
                        val style = buildAnnotatedString {
                            withStyle(SpanStyle(color = BkColor.faint)) { append("· ") }
                            withStyle(SpanStyle(color = BkColor.muted, fontSize = 12.sp)) { append(bal) }
                            append(" ")
                            withStyle(SpanStyle(color = BkColor.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)) { append(Money.eurExact(balance, language)) }
                        }
                        // The 14sp base size applies to the dot and the space, which set no size
                        // of their own. The label overrides it with 12sp.
                        Text(style, modifier = Modifier.alignByBaseline(), style = TextStyle(fontSize = 14.sp))
                    }
                }
            }
        }
    }
}
