/*
 * Builds product-detail panels, each wrapping its content in ProductPanel: a cancellation notice
 * with a tinted icon, a titled description and a meeting place handed to PlacePanelView. The
 * cancellation and description body text share one muted colour.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ProductDetail

private val muted = BkColor.muted

/** Cancellation panel: a tinted icon beside a heading and the cancellation text. */
@Composable
fun ProductCancellationPanel(text: String, tint: Color) = ProductPanel {
    // Merging descendants makes the icon, heading and text one accessibility node, so they are
    // read together.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.semantics(mergeDescendants = true) {},
    ) {
        Icon(
            imageVector = ProductIcon.CANCELLATION.vector,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(26.dp),
        )
        // weight(1f) gives the column whatever width is left after the 26dp icon and 12dp gap, so
        // long text wraps beside the icon.
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = stringResource(R.string.product_cancellation),
                style = style(fontSize = 17.sp, fontWeight = FontWeight.Bold),
                modifier = Modifier.semantics { heading() },
            )
            Text(
                text = text,
                style = style(fontSize = 15.sp, color = muted),
            )
        }
    }
}

@Composable
fun ProductDescriptionPanel(text: String) = ProductPanel(title = stringResource(R.string.product_description)) {
    Text(
        text = text,
        style = style(fontSize = 15.sp, color = muted, lineHeight = 21.sp),
    )
}

@Composable
fun ProductPlacePanel(title: String, place: ProductDetail.MeetingPoint) = ProductPanel {
    // The title goes to PlacePanelView rather than to ProductPanel.
    PlacePanelView(place = place, title = title)
}
