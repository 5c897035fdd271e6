/*
 * Renders a list of RigaCorsa entries as one card, with an optional uppercase section heading
 * above it. RigheCorsaCard draws nothing for an empty list. Otherwise it places GaraSectionLabel
 * when a title is given, then one RigaCorsaRow per entry inside BkCustomerCard, with a separator
 * before every row except the first. Each row takes its icon from the icon extension, which maps
 * the kind string and falls back to Info for unknown kinds. GaraSectionLabel is public and can
 * also be used alone, with optional trailing text.
 */
package it.selvitro.customer.features.transfer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.outlined.AltRoute
import androidx.compose.material.icons.outlined.ChildCare
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Luggage
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Signpost
import androidx.compose.material.icons.outlined.Train
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.api.RigaCorsa
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkSeparator

/** Corrispondenza `kind` → icona; i tipi sconosciuti ricadono su Info. */
val RigaCorsa.icon: ImageVector get() = when (kind) {
    "flight" -> Icons.Filled.Flight
    "child_seats" -> Icons.Outlined.ChildCare
    "sign" -> Icons.Outlined.Signpost
    "stop" -> Icons.Outlined.PinDrop
    "bulky" -> Icons.Outlined.Luggage
    "guide" -> Icons.Outlined.Person
    "train" -> Icons.Outlined.Train
    "disposal" -> Icons.Outlined.Schedule
    "luggage" -> Icons.Outlined.Luggage
    "second_pickup" -> Icons.Outlined.AltRoute
    else -> Icons.Outlined.Info
}

/** Etichetta di sezione gara: heading 13 sp bold, tracking 1 sp, maiuscolo, muted, con testo finale opzionale (in linea o allineato a destra). */
@Composable
fun GaraSectionLabel(text: String, modifier: Modifier = Modifier, trailing: String? = null, trailingInline: Boolean = false) {
    // Bottom alignment keeps the heading and the trailing text resting on the same lower edge.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // uppercase() is locale-invariant, so the heading text is converted the same way whatever
        // the device language. The heading semantics let screen readers jump between section
        // labels.
        Text(
            text.uppercase(),
            modifier = Modifier.semantics { heading() },
            softWrap = false,
            maxLines = 1,
            style = TextStyle(color = BkColor.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp),
        )
        // Only null hides the trailing part; an empty string still renders, and inline mode then
        // shows just the dot.
        if (trailing != null) {
            // In inline mode the trailing text follows the heading directly, in the fainter
            // colour. For example, trailing "3" renders as "· 3".
            if (trailingInline) {
                Text(
                    "· $trailing",
                    style = TextStyle(color = BkColor.faint, fontSize = 13.sp),
                )
            } else {
                // weight(1f) gives this text all remaining row width, and End alignment then
                // pushes it against the right edge.
                Text(
                    trailing,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    style = TextStyle(color = BkColor.muted, fontSize = 13.sp),
                )
            }
        }
    }
}

/**
 * Card delle righe corsa: label opzionale + card che raccoglie le righe (separatore rientrato all'altezza del testo).
 */
@Composable
fun RigheCorsaCard(title: String?, rows: List<RigaCorsa>, tag: String, modifier: Modifier = Modifier) {
    // Returning before the Column also suppresses the title label, so an empty list leaves no
    // trace in the layout.
    if (rows.isEmpty()) return // niente card con lista vuota
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The 8 dp spacing only applies between children, so without a title the card starts at
        // the top of the column.
        if (title != null) GaraSectionLabel(title)
        // The test tag lets UI tests locate this specific card, since several cards may share the
        // screen.
        BkCustomerCard(
            Modifier.fillMaxWidth().testTag(tag), 0.dp,
        ) {
            rows.forEachIndexed { i, corsa ->
                if (i > 0) {
                    // A start padding of 56 dp lines the separator up with the row text. That is
                    // 16 dp row padding plus the 26 dp icon box plus 14 dp spacing.
                    BkSeparator(modifier = Modifier.padding(start = 56.dp))
                }
                RigaCorsaRow(corsa)
            }
        }
    }
}

/** Riga corsa: icona 22 dp azure + titolo semibold + sottotitolo muted + nota azure2 12 sp. */
@Composable
private fun RigaCorsaRow(corsa: RigaCorsa) {
    // heightIn keeps each row at least 48 dp tall even without a subtitle. mergeDescendants makes
    // icon and texts read as a single accessibility item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 26 dp box centres icons of different shapes, so titles in every row start at
        // the same offset. The icon has no content description because the texts carry the
        // meaning.
        Box(modifier = Modifier.width(26.dp), contentAlignment = Alignment.Center) {
            Icon(
                imageVector = corsa.icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = BkColor.azure,
            )
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                corsa.title,
                style = TextStyle(color = BkColor.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            )
            // Only a null subtitle is skipped; an empty or blank one still takes a line, unlike
            // the note below.
            corsa.subtitle?.let { subtitle ->
                Text(
                    subtitle,
                    style = TextStyle(color = BkColor.muted, fontSize = 14.sp),
                )
            }
            // A note that is null, empty or whitespace-only such as "  " is not shown at all.
            corsa.note?.takeIf { it.isNotBlank() }?.let { nota ->
                Text(nota, style = TextStyle(color = BkColor.azure2, fontSize = 12.sp))
            }
        }
    }
}
