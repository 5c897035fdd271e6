/*
 * Renders a boat's short facts as wrapping, bordered chips, each pairing an outlined glyph with a
 * caption. BoatFactsRow walks the list in order and calls factIcon once per fact to turn its icon
 * kind into a vector. Nothing is remembered between recompositions, and no call order matters
 * beyond running inside composition.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material.icons.outlined.Sailing
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.BkCustomer

/**
 * The quick-facts row — guest capacity, length, speed, skipper, fuel.
 *
 * A wrapping [FlowRow] of candy chips: an icon + a caption, on the card
 * surface with a hairline border. Short facts sit several-to-a-line; chips
 * that don't fit move to the next line, and a caption is capped at two lines.
 * The chips merge their icon and text into one accessibility node so a screen
 * reader announces the caption cleanly. Nothing is shown when [facts] is empty.
 *
 * @param facts the facts to show.
 */
@Composable
public fun BoatFactsRow(
    facts: List<BoatPresentation.Fact>,
) {
    // Returning before FlowRow emits nothing at all, so the page padding and the "boat.facts" test
    // tag node are also absent when there are no facts.
    if (facts.isEmpty()) return
    // Chips flow across the width left after page padding on both sides, with 8 dp between chips
    // on a line and 8 dp between lines; a chip wider than that width still takes a line to itself.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page)
            .testTag("boat.facts"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips appear in list order, and nothing removes duplicates, so a repeated fact shows up
        // as two chips.
        facts.forEach { fact ->
            Row(
                modifier = Modifier
                    .heightIn(min = 36.dp)
                    .background(
                        color = BkColor.card,
                        shape = RoundedCornerShape(BkCustomer.Radius.tile),
                    )
                    .border(
                        width = 1.dp,
                        color = BkColor.line2,
                        shape = RoundedCornerShape(BkCustomer.Radius.tile),
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .semantics(mergeDescendants = true) { },
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Because heightIn comes before padding, the 36 dp minimum includes the 8 dp top
                // and bottom padding, leaving at least 20 dp for this 16 dp icon, which is centred
                // vertically. Its null description keeps the merged node's announcement to the
                // caption alone.
                Icon(
                    imageVector = factIcon(fact.icon),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = BkColor.ink,
                )
                // Text beyond two lines is clipped by the default overflow, with no ellipsis, so
                // long captions should stay short.
                Text(
                    text = fact.text,
                    maxLines = 2,
                    style = TextStyle(
                        color = BkColor.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            }
        }
    }
}

/** The outlined Material glyph for [icon]. */
private fun factIcon(icon: BoatPresentation.FactIcon): ImageVector =
    when (icon) {
        // With no else branch, this expression must cover every FactIcon value, so a new value
        // will not compile until it gets a glyph here.
        BoatPresentation.FactIcon.GUESTS -> Icons.Outlined.Group
        BoatPresentation.FactIcon.LENGTH -> Icons.Outlined.Straighten
        BoatPresentation.FactIcon.SPEED -> Icons.Outlined.Speed
        BoatPresentation.FactIcon.SKIPPER -> Icons.Outlined.Sailing
        BoatPresentation.FactIcon.FUEL -> Icons.Outlined.LocalGasStation
    }
