/*
 * Renders each string as a row with an icon, building the rows once as a lambda and passing it to
 * ProductPanel, either directly or nested inside ProductSection depending on titleInside.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

// Lists items as rows with a check icon, either inside a titled product panel
// or inside a product section that carries the title.
@Composable
fun ProductChecklist(
    title: String,
    items: List<String>,
    icon: ImageVector = Icons.Outlined.CheckCircle,
    tint: Color = BkColor.Azure,
    titleInside: Boolean = true,
) {
    // Kept as a ColumnScope lambda so both layouts below reuse the same rows without duplicating
    // them.
    val content: @Composable ColumnScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // An empty list yields no rows, but the content is still handed to ProductPanel.
            items.forEach { item ->
                // Each row is read as a single element by accessibility services
                Row(
                    modifier = Modifier.semantics(mergeDescendants = true) {},
                    verticalAlignment = Alignment.Top,
                ) {
                    // A null description leaves the icon unannounced, so the merged row reads only
                    // the item text.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = tint,
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .size(19.dp),
                    )
                    // weight(1f) gives the text the width left after the icon, so long items wrap
                    // instead of pushing the icon out.
                    Text(
                        text = item,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 12.dp),
                        style = style(16.sp),
                    )
                }
            }
        }
    }
    // When true, ProductPanel shows the title itself; otherwise ProductSection takes it and the
    // panel gets only the rows.
    if (titleInside) {
        ProductPanel(title = title, content = content)
    } else {
        ProductSection(title = title) {
            ProductPanel(content = content)
        }
    }
}
