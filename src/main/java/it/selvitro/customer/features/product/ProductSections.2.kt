/*
 * Builds the pieces of a product screen with Jetpack Compose, on top of the customer design
 * system's card, banner, button and section title. The private style helper supplies the text
 * styles for the tile and for the panel heading. The error block, selected line and tile are
 * private, while the panel and section are public containers that place a title above content
 * supplied by the caller. None of these composables holds state, and every click goes to a lambda
 * passed in.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkCustomerBanner
import it.selvitro.customer.design.BkCustomerButton
import it.selvitro.customer.design.BkCustomerCard
import it.selvitro.customer.design.BkSectionTitle

/**
 * Read once when the file loads and used as the default colours in style and in the tile subtitle.
 */
private val ink = BkColor.ink
private val muted = BkColor.muted

/**
 * Leaves the line height unspecified unless one is passed, so it is taken from the style that Text
 * merges this into.
 */
private fun style(
    size: TextUnit,
    color: Color = ink,
    weight: FontWeight = FontWeight.Normal,
    lineHeight: TextUnit = TextUnit.Unspecified,
): TextStyle = TextStyle(color = color, fontSize = size, fontWeight = weight, lineHeight = lineHeight)

@Composable
private fun ProductError(message: String, onRetry: () -> Unit, modifier: Modifier) {
    // Places the banner and the retry button 16dp apart, with 18dp above them and 48dp below.
    Column(
        modifier.fillMaxWidth().padding(start = BkCustomer.Spacing.page, end = BkCustomer.Spacing.page, top = 18.dp, bottom = 48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        BkCustomerBanner(message)
        BkCustomerButton(label = "Riprova caricamento", onClick = onRetry)
    }
}

@Composable
private fun SelectedLine(label: String) {
    Text(
        label,
        modifier = Modifier.semantics { stateDescription = label }.testTag("product.selected.$label"),
        color = BkColor.guaranaDark,
        style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 20.sp),
    )
}

@Composable
private fun ProductTile(label: String, subtitle: String, onClick: () -> Unit, modifier: Modifier) {
    BkCustomerCard(
        modifier.semantics(mergeDescendants = true) {
            role = Role.Button
            contentDescription = "$label. $subtitle. Tocca per scegliere"
        }.clickable(onClick = onClick),
    ) {
        Text(label, style = style(size = 17.sp, weight = FontWeight.ExtraBold))
        Spacer(Modifier.height(6.dp))
        Text(subtitle, style = style(size = 14.sp, color = muted))
        Spacer(Modifier.height(12.dp))
        // A color passed to Text takes precedence over the color in its style, so this line draws
        // in guarana rather than ink.
        Text("Scegli", color = BkColor.guarana, style = style(size = 13.sp, weight = FontWeight.ExtraBold))
    }
}

@Composable
fun ProductPanel(
    modifier: Modifier = Modifier,
    title: String? = null,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding comes after fillMaxWidth, so the card spans the full width minus the page spacing on
    // each side.
    BkCustomerCard(modifier = modifier.fillMaxWidth().padding(horizontal = BkCustomer.Spacing.page), padding = padding) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // When the title is null, no heading is drawn and the content starts at the top of the
            // card.
            if (title != null) {
                Text(title, modifier = Modifier.semantics { heading() }, style = style(size = 18.sp, weight = FontWeight.Bold))
            }
            content()
        }
    }
}

@Composable
fun ProductSection(title: String, content: @Composable () -> Unit) {
    // Unlike ProductPanel, this adds no card or side padding, and its content does not get a
    // ColumnScope receiver.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BkSectionTitle(title)
        content()
    }
}
