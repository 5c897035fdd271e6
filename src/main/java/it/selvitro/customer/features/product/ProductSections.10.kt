/*
 * Lays out the meeting-point section of a product page inside a parent Column: a weighted text
 * column with the title and address, then an optional fixed-size map thumbnail on the same row.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.design.BkCustomer

/**
 * Shared tint for the address text and its place icon, so both always use the same shade.
 */
private val muted = BkColor.muted

// Meeting point panel body: heading, address with a place icon, and a map thumbnail when coordinates are known.
@Composable
internal fun ColumnScope.ProductPlacePanelContent(point: ProductDetail.MeetingPoint, title: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column whatever width the thumbnail leaves, so a long address
        // wraps instead of pushing the 140dp map off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Heading semantics let accessibility services navigate to this title as a section
            // heading.
            Text(title, style = style(18.sp, weight = FontWeight.Bold), modifier = Modifier.semantics { heading() })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The icon has no description because the address beside it is read out; the 1dp
                // top padding lines it up with the first text line, since the row aligns to Top.
                Icon(Icons.Outlined.Place, contentDescription = null, tint = muted, modifier = Modifier.padding(top = 1.dp).size(17.dp))
                Text(point.address, style = style(15.sp, color = muted))
            }
        }
        // The !! assertions below depend on hasMapPoint returning true only when both coordinates
        // are non-null; otherwise no thumbnail is drawn and the text column fills the row.
        if (hasMapPoint(point.lat, point.lng)) {
            ProductMapThumbnail(point.lat!!, point.lng!!, Modifier.size(width = 140.dp, height = 76.dp))
        }
    }
}
