/*
 * Renders the "not found" lookup result: a danger-tinted, bordered row holding an optional search
 * icon and a message, followed by three muted bulleted hints read from string resources. The
 * message comes from NotFoundText.message using the strings from rememberStrings. The ref and
 * contact values are bolded only by locating them as substrings of that message, so they must
 * appear in it verbatim.
 */
package it.selvitro.customer.features.lookup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.rememberStrings

/** Card "esito non trovato": box bordato rounded con sfondo rosso e icona, messaggio con
 * ref+contact in bold, poi gli hint. */
@Composable
fun NotFoundCard(ref: String, contact: String) {
    val strings = rememberStrings()
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)
    // This exact string is what the bolding below searches, so any rewording in
    // NotFoundText.message must keep ref and contact unchanged inside it.
    val message = NotFoundText.message(ref, contact, strings)
    Column(
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.L),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(BkColor.dangerBg, shape)
                .border(1.dp, BkColor.danger.copy(alpha = 0.55f), shape)
                .padding(BkCustomer.Spacing.L)
                // Icon and message are read as a single TalkBack stop.
                .semantics(mergeDescendants = true) { }
                .testTag("lookup.notfound"),
            horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.M),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When isLargeText() is true the 46dp icon circle is left out, so the message gets the
            // whole row width.
            if (!isLargeText()) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .border(1.5.dp, BkColor.danger, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Outlined.Search,
                        contentDescription = null,
                        tint = BkColor.danger,
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
            val annotated = buildAnnotatedString {
                append(message)
                listOf(ref, contact).forEach { term ->
                    if (term.isEmpty()) return@forEach
                    val i = message.indexOf(term)
                    if (i >= 0) addStyle(SpanStyle(fontWeight = FontWeight.Bold), i, i + term.length)
                }
            }
            // weight(1f) gives the text the width left after the icon, so long messages wrap
            // inside the card instead of overflowing it.
            Text(
                annotated,
                modifier = Modifier.weight(1f),
                style = TextStyle(color = BkColor.danger, fontSize = 16.sp, lineHeight = 21.sp)
            )
        }
        // The hints sit below the card, indented by Spacing.S and spaced 10dp apart.
        Column(
            modifier = Modifier.padding(horizontal = BkCustomer.Spacing.S, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Hint(stringResource(R.string.notfound_hint_format))
            Hint(stringResource(R.string.notfound_hint_email))
            Hint(stringResource(R.string.notfound_hint_phone))
        }
    }
}

/**
 * Draws one hint as a bullet beside its text. Top alignment keeps the bullet on the first line
 * when the text wraps.
 */
@Composable
private fun Hint(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The decorative bullet is hidden from accessibility services.
        Text(
            "\u2022",
            modifier = Modifier.clearAndSetSemantics { },
            style = TextStyle(color = BkColor.muted, fontSize = 15.sp)
        )
        // The hint text uses the same muted 15sp style as the bullet, so both read as one item.
        Text(text, style = TextStyle(color = BkColor.muted, fontSize = 15.sp))
    }
}
