/*
 * Shows an amber information banner about the night surcharge for a transfer quote. The text comes
 * from TransferCopy.nightBannerParts as a leading part set in semibold, followed by the rest in
 * normal weight, beside an info icon inside a rounded, bordered tile. The whole row is merged into
 * one accessibility node and tagged for tests.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.api.TransferQuote
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.rememberStrings

@Composable
fun TransferNightBanner(quote: TransferQuote) {
    val s = rememberStrings()
    // A null surchargeApplied counts as false, since only an explicit true is passed on.
    val (bold, rest) =
        TransferCopy.nightBannerParts(
            applied = quote.surchargeApplied == true,
            surcharge = quote.surchargeAmount,
            strings = s,
        )
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    // Modifier order matters: background and border are applied before padding, so they cover the
    // full-width tile and the padding insets only the content; mergeDescendants makes the icon and
    // text read as one element.
    Row(
        Modifier
            .fillMaxWidth()
            .background(BkColor.amberBg, shape)
            .border(1.dp, BkColor.amber.copy(alpha = 0.35f), shape)
            .padding(horizontal = 14.dp, vertical = 11.dp)
            .semantics(mergeDescendants = true) {}
            .testTag("transfer.night"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it has no content description and screen readers read only
        // the text.
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = BkCustomer.Colors.amberText,
        )
        Text(
            text =
                buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                        append(bold)
                    }
                    append(rest)
                },
            modifier = Modifier.weight(1f),
            style = TextStyle(color = BkCustomer.Colors.amberText, fontSize = 13.sp),
        )
    }
}
