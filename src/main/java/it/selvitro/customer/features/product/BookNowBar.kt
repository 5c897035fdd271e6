/*
 * Draws the bottom booking bar: a leading block showing either a price or an "on request" lead,
 * next to a call-to-action button, with an optional caption below. BookNowBar sets up the shadowed
 * container and the insets, then hands layout to BarRow. BarRow chooses between a stacked layout,
 * a compact one-line request row and a default row by measuring text against the available width.
 * LeadingView, RequestOneLine and PriceView then draw the leading block, each repeating its own
 * width check so that text never overflows the space it is given.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkRadius
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.IconButtonLook

/**
 * Lowest width the button gets in the compact one-line request layout.
 */
private val CompactButtonMinWidth = 120.dp
/**
 * Lowest width of the button in the default row, where it otherwise takes 45% of the bar.
 */
private val ButtonMinWidth = 140.dp
/**
 * Horizontal gap between the leading block and the button; it is also counted in the compact-fit
 * sum.
 */
private val Gap = BkCustomer.Spacing.m

private val AmountStyle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, color = BkColor.ink)

/** Typography for the request-to-book lead line; also used to measure it, so the drawn layout and
 *  the measured fit agree. */
private val RequestLeadStyle = TextStyle(
    fontSize = 18.sp, fontWeight = FontWeight.Bold, color = BkCustomer.Colors.amberText,
)
/**
 * Shared by the caption, the "·" separator and the confirmation text, both when drawing and when
 * measuring.
 */
private val CaptionStyle = TextStyle(fontSize = 14.sp, color = BkColor.muted)

/** Title typography of the CTA button, used to measure the width the button needs. */
private val ButtonTitleStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

/**
 * Shared bottom action bar: a price / "On request" block (leading) + the CTA button.
 *
 * @param footer optional muted caption below the button row. `null` = single button row only.
 * @param footerStart when true the footer is start-aligned; default center.
 */
@Composable
fun BookNowBar(
    leading: BarLeading,
    title: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    footer: String? = null,
    footerStart: Boolean = false,
    buttonMaxWidth: Dp = 170.dp,
    tag: String = "bookNow.button",
    insetBottom: Boolean = true,
    // Past this fontScale the leading block and the button are stacked instead of sharing one row.
    stackedFontScale: Float = 1.5f,
    onClick: () -> Unit,
) {
    // The shadow and background sit on the outer Column, so the separator, rows and footer all
    // share one card surface.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("bookNow.bar")
            .shadow(
                elevation = 10.dp,
                ambientColor = BkColor.ink.copy(alpha = 0.06f), spotColor = BkColor.ink.copy(alpha = 0.06f),
            )
            .background(BkColor.card)
            // Keeps the bar's content above the navigation bar.
            .then(if (insetBottom) Modifier.windowInsetsPadding(WindowInsets.navigationBars) else Modifier),
    ) {
        BkSeparator()
        Column(
            Modifier.padding(start = BkCustomer.Spacing.page, top = BkCustomer.Spacing.m, end = BkCustomer.Spacing.page, bottom = BkCustomer.Spacing.s),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Font scale, text measurement and width choice all happen in BarRow; this Column only
            // adds the padding and the 10dp spacing.
            BarRow(leading, title, enabled, buttonMaxWidth, tag, stackedFontScale, onClick)
            // Footer rides INSIDE the padded Column so it aligns with the leading block (not the screen edge).
            if (footer != null) {
                // Uses its own 13sp style, one step smaller than CaptionStyle.
                Text(
                    footer, Modifier.fillMaxWidth(),
                    textAlign = if (footerStart) TextAlign.Start else TextAlign.Center,
                    style = TextStyle(fontSize = 13.sp, color = BkColor.muted),
                )
            }
        }
    }
}

/** The leading block and the CTA button: side by side, or stacked at large font scales. */
@Composable
private fun BarRow(
    leading: BarLeading,
    title: String,
    enabled: Boolean,
    buttonMaxWidth: Dp,
    tag: String,
    stackedFontScale: Float,
    onClick: () -> Unit,
) {
    // One measurer serves every textWidth call below, so all widths are measured the same way.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The comparison is inclusive, so with the default 1.5f a font scale of exactly 1.5 already
    // stacks.
    val stacked = density.fontScale >= stackedFontScale
    // Both strings are resolved here and passed down, so the measured text is exactly the text
    // that is later drawn.
    val onRequest = stringResource(R.string.product_on_request)
    val confirmed = stringResource(R.string.product_confirmed_24h)
    // Wrapping the button in a lambda lets each layout pass its own width modifier while keeping
    // look, tag and size fixed. A disabled button switches to a solid card-coloured look instead
    // of Primary.
    val button: @Composable (Modifier) -> Unit = { m ->
        BkIconButton(
            text = title,
            look = if (enabled) IconButtonLook.Primary else IconButtonLook.Solid(BkColor.card2, BkColor.faint, BkColor.line),
            onClick = onClick,
            modifier = m.testTag(tag),
            height = 48.dp,
            radius = BkRadius.buttonSmall,
            false,
            enabled = enabled,
        )
    }
    // The branches below read maxWidth, the incoming width constraint of the bar row.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Measures the text on a single line and converts its pixel width to dp with the current
        // density, so it follows font scale.
        fun textWidth(text: String, style: TextStyle): Dp =
            with(density) { measurer.measure(text, style, maxLines = 1).size.width.toDp() }

        if (stacked) {
            // The leading block above a full-width button.
            Column(verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s)) {
                LeadingView(leading, onRequest, confirmed, Modifier.fillMaxWidth())
                button(Modifier.fillMaxWidth())
            }
            // Stops here so the row layouts below are never composed.
            return@BoxWithConstraints
        }
        // Only the request lead tries the compact layout; a price always goes to the default row.
        if (leading is BarLeading.Request) {
            // One-line request lead: lead text, "·", caption and the two 6dp gaps between them.
            val leadWidth = textWidth(onRequest, RequestLeadStyle) + 6.dp +
                textWidth("·", CaptionStyle) + 6.dp + textWidth(confirmed, CaptionStyle)
            // The button gets its title's width plus 32dp, never less than CompactButtonMinWidth.
            val titleWidth = maxOf(CompactButtonMinWidth, textWidth(title, ButtonTitleStyle) + 32.dp)
            // Example: lead 180dp, Gap 12dp, title 70dp + 32dp = 102dp, raised to 120dp, total
            // 312dp. On a 360dp bar it fits; on a 300dp bar it falls through to the default row.
            if (leadWidth + Gap + titleWidth <= maxWidth) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RequestOneLine(onRequest, confirmed, Modifier.weight(1f))
                    button(Modifier.padding(start = Gap).width(titleWidth))
                }
                return@BoxWithConstraints
            }
        }
        // Otherwise the button takes 45% of the width, clamped between ButtonMinWidth and buttonMaxWidth.
        val buttonWidth = minOf(buttonMaxWidth, maxOf(ButtonMinWidth, maxWidth * 0.45f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the leading block whatever the fixed-width button leaves. For a
            // request lead, LeadingView then decides on its own whether one line still fits.
            LeadingView(leading, onRequest, confirmed, Modifier.weight(1f))
            button(Modifier.padding(start = Gap).width(buttonWidth))
        }
    }
}

/** Leading block: the price, or the request-to-book lead on one line when the measured pair fits the
 *  available width, else the lead with the caption below it. */
@Composable
private fun LeadingView(leading: BarLeading, onRequest: String, confirmed: String, modifier: Modifier) {
    when (leading) {
        is BarLeading.Price -> PriceView(leading.price, modifier)
        // Measures again inside its own constraints, because this width is what remains after the
        // button, not the full bar.
        BarLeading.Request -> BoxWithConstraints(modifier) {
            val measurer = rememberTextMeasurer()
            val d = LocalDensity.current
            val leadPx = measurer.measure(onRequest, RequestLeadStyle, maxLines = 1).size.width
            // The separator is measured with surrounding spaces, while RequestOneLine draws it
            // without them and uses two 6dp gaps; the 12dp added below stands for those gaps.
            val capPx = measurer.measure(" · $confirmed", CaptionStyle, maxLines = 1).size.width
            if (with(d) { (leadPx + capPx).toDp() } + 12.dp <= maxWidth) {
                RequestOneLine(onRequest, confirmed, Modifier)
            } else {
                // Merging descendants makes accessibility services read the lead and the caption
                // as one element.
                Column(Modifier.semantics(mergeDescendants = true) {}, verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(onRequest, style = RequestLeadStyle)
                    Text(confirmed, style = CaptionStyle, maxLines = 2)
                }
            }
        }
    }
}

/** The "On request · confirmed" inline lead: the request line and the confirmation caption on one
 *  baseline, each limited to a single line. */
@Composable
private fun RequestOneLine(onRequest: String, confirmed: String, modifier: Modifier) {
    // Bottom alignment is overridden per child by alignByBaseline, so the 18sp lead and the 14sp
    // captions share a baseline.
    Row(
        modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom,
    ) {
        Text(onRequest, Modifier.alignByBaseline(), style = RequestLeadStyle, maxLines = 1)
        Text("·", Modifier.alignByBaseline(), style = CaptionStyle)
        Text(confirmed, Modifier.alignByBaseline(), style = CaptionStyle, maxLines = 1)
    }
}

/**
 * Draws the amount with its optional caption, side by side when both fit on one line, otherwise
 * stacked.
 */
@Composable
private fun PriceView(price: BarPrice, modifier: Modifier) {
    // Merging descendants makes accessibility services announce the amount and caption together in
    // both layouts.
    BoxWithConstraints(modifier.semantics(mergeDescendants = true) {}) {
        // Amount and caption share one row only when their measured widths plus the row gap fit;
        // otherwise the caption goes below the amount.
        val plan = rememberTextMeasurer()
        val planDensity = LocalDensity.current
        val caption = price.caption
        // With no caption there is nothing to fit, so the amount is drawn on one line without
        // measuring.
        if (caption == null) {
            Text(price.amount, style = AmountStyle, maxLines = 1)
        } else {
            val amtPx = plan.measure(price.amount, AmountStyle, maxLines = 1).size.width
            val capPx = plan.measure(caption, CaptionStyle, maxLines = 1).size.width
            // `+ 6.dp` is the Row gap.
            if (with(planDensity) { (amtPx + capPx).toDp() } + 6.dp <= maxWidth) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Text(price.amount, Modifier.alignByBaseline(), style = AmountStyle, maxLines = 1)
                    Text(caption, Modifier.alignByBaseline(), style = CaptionStyle, maxLines = 1)
                }
            } else {
                // In this stacked form the amount has no maxLines limit, so it may also wrap.
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(price.amount, style = AmountStyle)
                    // The caption may wrap onto a second line rather than be scaled down.
                    Text(caption, style = CaptionStyle, maxLines = 2)
                }
            }
        }
    }
}
