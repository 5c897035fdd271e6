/*
 * Renders a filter chip that opens a dropdown for picking a departure port and passes the pick
 * back through a callback. The selected port comes from the caller and is never stored here. Only
 * whether the menu is open is kept as local state. Clicking the chip opens the menu, and
 * dismissing it or picking any row closes it. Each row gets a test tag built from its slug, and
 * the chosen row shows a check mark.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.BoatsPayload
import it.selvitro.customer.design.BkFilterChip

/**
 * Port category chip with a dropdown of ports. The chip shows the all-ports label, or the
 * selected port's name, and is marked selected while a port is chosen. Choosing the all-ports
 * item clears the selection.
 *
 * @param port the selected port slug, or `null` for all ports.
 * @param departures the departures whose slugs are listed as selectable ports.
 * @param nameOf resolves a port slug to its display name.
 * @param onSelect invoked with the picked port slug, or `null` for all ports.
 */
@Composable
fun PortChip(port: String?, departures: List<BoatsPayload.Departure>, nameOf: (String) -> String, onSelect: (String?) -> Unit) {
    // Remembered so the menu stays open across recompositions until a dismiss or a row click sets
    // it back to false.
    var expanded by remember { mutableStateOf(false) }
    val allPorts = stringResource(R.string.boats_category_all_ports)
    Box {
        // nameOf runs on each recomposition. If port is not among the departures, the chip still
        // reads as selected and shows that name, but no row is checked.
        val label = if (port == null) allPorts else stringResource(R.string.boats_options_from, nameOf(port))
        BkFilterChip(
            label = label,
            selected = port != null,
            onClick = { expanded = true },
            modifier = Modifier.testTag("category.port"),
            leadingIcon = Icons.Outlined.PinDrop,
            trailingIcon = Icons.Filled.KeyboardArrowDown,
            true,
        )
        // Placed in the same Box as the chip, so the menu opens anchored to the chip.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = BkColor.card,
        ) {
            // The all-ports row is always first and counts as chosen only while port is null.
            PortItem(allPorts, port == null, "category.port.all") {
                expanded = false
                onSelect(null)
            }
            // Each departure gets one row. Duplicate slugs would produce duplicate rows sharing
            // one test tag.
            for (d in departures) {
                val name = nameOf(d.slug)
                PortItem(name, port == d.slug, "category.port.${d.slug}") {
                    // Closing happens before the callback, so the menu shuts even when the same
                    // port is picked again.
                    expanded = false
                    onSelect(d.slug)
                }
            }
        }
    }
}

@Composable
private fun PortItem(text: String, chosen: Boolean, tag: String, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(text, style = TextStyle(color = BkColor.ink, fontSize = 16.sp)) },
        onClick = onClick,
        // Marks the item as selected in its semantics.
        modifier = Modifier.testTag(tag).semantics(mergeDescendants = false) { selected = chosen },
        trailingIcon = {
            if (chosen) {
                // Has no content description. Selection is exposed through the item's semantics
                // instead.
                Icon(imageVector = Icons.Filled.Check, contentDescription = null, tint = BkColor.azure)
            }
        },
    )
}
