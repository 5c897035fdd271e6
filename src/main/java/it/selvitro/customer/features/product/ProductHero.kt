package it.selvitro.customer.features.product

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.RemoteImage
import it.selvitro.customer.design.rememberStrings

// Empty slot content for the hero box.
val heroContent: @Composable BoxScope.() -> Unit = {}

/*
 * Shows a product's photos in a swipeable hero of fixed aspect ratio, with a caller-supplied
 * overlay and a position indicator on top. The URL list becomes the page list, which sets the
 * pager's page count. The pager state's current page then drives three outputs: the spoken
 * description, the highlighted dot and the text counter. Because each of these reads that page
 * during composition, a swipe recomposes them together.
 */
/**
 * Swipeable gallery hero: a [HorizontalPager] over the product's photos. [overlay] is drawn in the
 * top-end corner on top of the pager. An empty list still shows a single page with a null URL.
 *
 * One photo draws no indicator; up to [MAX_DOTS] draw a dot row, more fall back to a text counter.
 * All indicator chrome stays invisible to TalkBack — the pager carries a single content description
 * of the position instead.
 */
@Composable
fun ProductHero(
    urls: List<String?>,
    modifier: Modifier = Modifier,
    indicatorInset: Dp = 14.dp,
    overlay: @Composable BoxScope.() -> Unit = {},
) {
    // An empty list becomes one null entry, so the pager always has at least one page and the
    // index math below never divides into zero pages.
    val pages = urls.ifEmpty { listOf(null) }
    // The lambda reads the size of the list built in this composition, so a new URL list changes
    // the page count on recomposition.
    val state = rememberPagerState(pageCount = { pages.size })
    val strings = rememberStrings()
    // currentPage is zero-based, hence the +1; on the second of three photos the string gets 2 and
    // 3.
    val pagerDescription = strings.get(R.string.product_photo_of, state.currentPage + 1, pages.size)

    // fillMaxWidth plus aspectRatio fixes the height at width / 1.7, e.g. 340dp wide gives 200dp
    // tall. clipToBounds stops neighbouring pages from drawing outside the hero mid-swipe.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .aspectRatio(HERO_ASPECT)
                .background(BkColor.card2)
                .clipToBounds(),
    ) {
        // The description sits on the pager itself, so accessibility hears one position phrase
        // instead of each indicator element.
        HorizontalPager(
            state = state,
            modifier =
                Modifier
                    .fillMaxSize()
                    .semantics { contentDescription = pagerDescription },
        ) { page -> RemoteImage(url = pages[page], modifier = Modifier.fillMaxSize()) }
        // Declared after the pager, so Box stacks the overlay above the photos.
        Box(Modifier.align(Alignment.TopEnd)) { overlay() }

        // With one page the indicator is skipped entirely.
        if (pages.size > 1) {
            // Nine photos still get dots; ten switch to the counter.
            if (pages.size <= MAX_DOTS) {
                // clearAndSetSemantics with an empty block removes the row and its dots from the
                // accessibility tree.
                Row(
                    modifier =
                        Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = indicatorInset)
                            .background(Color.Black.copy(alpha = 0.22f), CircleShape)
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                            .clearAndSetSemantics {},
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One dot per page; only the dot whose index equals currentPage is drawn
                    // larger and opaque.
                    repeat(pages.size) { index ->
                        val current = index == state.currentPage
                        // The current dot is 8dp at full alpha, the others 6dp at 55%. The row's
                        // vertical centering keeps the mixed sizes aligned.
                        Box(
                            Modifier
                                .size(if (current) 8.dp else 6.dp)
                                .background(
                                    Color.White.copy(alpha = if (current) 1f else 0.55f),
                                    CircleShape,
                                ),
                        )
                    }
                }
            } else {
                // Anchored bottom-end and inset by the page spacing, it reads like "3 / 12" on the
                // third of twelve photos.
                Text(
                    text = "${state.currentPage + 1} / ${pages.size}",
                    modifier =
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = BkCustomer.Spacing.page, bottom = indicatorInset)
                            .background(Color.Black.copy(alpha = 0.4f), CircleShape)
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                            .clearAndSetSemantics {},
                    style =
                        TextStyle(
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                )
            }
        }
    }
}

/** Width-to-height aspect ratio of the hero. */
const val HERO_ASPECT = 1.7f

/** Dot-indicator cap; above it a `2 / 5` style counter takes over. */
private const val MAX_DOTS = 9
