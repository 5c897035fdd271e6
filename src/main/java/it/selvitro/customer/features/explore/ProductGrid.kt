/*
 * Three Compose pieces for showing products: a two-column grid, a single tappable row, and a
 * footer note. ProductGrid and ProductRow only display a ProductCard and report taps through their
 * onOpen or onClick callback, so navigation stays with the caller. ProductRow reads its style once
 * and uses that flag to pick its padding, thumbnail size and corner shape. The three share no
 * state and need no call order.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Moped
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.ProductCard
import it.selvitro.customer.api.ProductKind
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkPriceLine
import it.selvitro.customer.design.BkRowChevron
import it.selvitro.customer.design.FitText
import it.selvitro.customer.design.RemoteImage

// Two-column grid of clickable product cards; an odd last card is paired with an empty cell.

@Composable
fun ProductGrid(
    cards: List<ProductCard>,
    onOpen: (ProductCard) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The spacing here separates the card pairs vertically, while the inner Row spacing separates
    // the two cards in a pair.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page),
        verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
    ) {
        // chunked(2) turns the list into pairs, so 5 cards give rows of 2, 2 and 1, and an empty
        // list draws no rows. IntrinsicSize.Max sets each row to the largest intrinsic height
        // among its children.
        cards.chunked(2).forEach { pair ->
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
            ) {
                // Weight 1f splits the row width evenly between the cards. The test tag comes from
                // the slug, so two cards with the same slug share a tag.
                pair.forEach { card ->
                    ProductCardView(
                        card = card,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("product.card.${card.slug}")
                            .clickable(role = Role.Button) { onOpen(card) },
                    )
                }
                // Without this spacer a lone last card would take the full width. With it, the
                // fifth of 5 cards stays the same width as the cards above it.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** One product as a row: photo, a bold title (up to two lines), the price line, chevron.
 *
 * `showsFrom` is handed on to the price line.
 *
 * `style` chooses how much chrome the row wears: `ProductRowStyle.INSET` pads the row and rounds the
 * thumbnail; any other style runs the row edge to edge with a square thumbnail.
 */

@Composable
fun ProductRow(
    card: ProductCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showsFrom: Boolean = true,
    style: ProductRowStyle = ProductRowStyle.INSET,
) {
    // This single flag drives the row padding, the thumbnail size and shape, and the text column's
    // vertical padding.
    val inset = style == ProductRowStyle.INSET
    // Merging descendants makes the photo, title and price read as one button to accessibility
    // services. The end padding is always 14.dp in both styles.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .clickable(role = Role.Button, onClick = onClick)
            .padding(
                // Edge-to-edge drops the outer padding; only the gap before the chevron remains.
                start = if (inset) 8.dp else 0.dp,
                top = if (inset) 8.dp else 0.dp,
                end = 14.dp,
                bottom = if (inset) 8.dp else 0.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The thumbnail is 90×70 dp when inset and 100×80 dp edge to edge. Scooter cards fall back
        // to a moped icon and every other kind falls back to a photo icon.
        RemoteImage(
            url = card.imageUrl,
            modifier = Modifier
                .size(width = if (inset) 90.dp else 100.dp, height = if (inset) 70.dp else 80.dp)
                .clip(if (inset) RoundedCornerShape(BkCustomer.Radius.tile) else RoundedCornerShape(0.dp)),
            placeholder = if (card.kind == ProductKind.SCOOTER) Icons.Outlined.Moped else Icons.Outlined.Photo,
        )

        // Weight 1f gives the text all the width left between the thumbnail and the chevron. The
        // 8.dp vertical padding edge to edge makes up for the row dropping its own top and bottom
        // padding.
        Column(
            modifier = Modifier.weight(1f).padding(vertical = if (inset) 0.dp else 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Bold title, capped at two lines.
            FitText(
                text = AnnotatedString(card.title),
                style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold),
                maxLines = 2,
            )
            // The whole card is passed in, and the price line decides what to show from it.
            BkPriceLine(card, showsFrom = showsFrom)
        }
        // Being last in the Row puts the chevron at the trailing edge, inside the fixed 14.dp end
        // padding.
        BkRowChevron()
    }
}

// Footer note that browsing works without an account, optionally led by a lock icon.

@Composable
fun BrowseFooter(
    modifier: Modifier = Modifier,
    showsLock: Boolean = false,
) {
    // spacedBy with CenterHorizontally keeps the icon and text together as one centred group
    // instead of spreading them across the width.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = BkCustomer.Spacing.l)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null contentDescription, so only the text is announced.
        if (showsLock) {
            Icon(
                Icons.Filled.Lock,
                contentDescription = null,
                tint = BkColor.muted,
                modifier = Modifier.size(14.dp),
            )
        }
        // The note comes from a string resource, so it follows the device locale.
        Text(
            stringResource(R.string.common_no_account_browse),
            style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
        )
    }
}
