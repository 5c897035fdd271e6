/*
 * Lays out the gallery's products as one row of equal-width cards, each tagged for tests and
 * clickable with the Button role. A tap sends a ProductRoute built from that card's kind and slug
 * to the route handler.
 */
package it.selvitro.customer.features.explore

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import it.selvitro.customer.app.ProductRoute

/**
 * Renders the [HomeGallery]'s product cards in a [CardRow], each card [cardWidth] wide and
 * opening that product's detail on tap.
 */
internal class CardRowContent(
    private val gallery: HomeGallery,
    private val cardWidth: Dp,
    private val tag: String,
    private val onRoute: RouteHandler,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CardRow {
            // Cards follow the order of the products list, and an empty list gives an empty row.
            gallery.products.forEach { card ->
                ProductCardView(
                    card,
                    Modifier
                        .width(cardWidth)
                        .testTag("$tag.${card.slug}")
                        .clickable(role = Role.Button) {
                            // Both the route and the test tag use the card's slug, so tests can
                            // tap a card by the tag plus slug and expect that product's route.
                            onRoute(ProductRoute(card.kind.wire, card.slug))
                        },
                )
            }
        }
    }
}
