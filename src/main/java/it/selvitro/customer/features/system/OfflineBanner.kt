/*
 * Draws the offline UI pieces: a full-width dark banner and a centered card with a retry action,
 * both built from Material3 and the app's design tokens. Both read the current font scale and hand
 * it to OfflineLayout, which supplies line limits and a width cap. The card's title goes through
 * ShrinkToFitText, which shrinks the text over repeated layout passes and hides it until its size
 * has settled. Retry handling is left to the caller through onRetry.
 */
package it.selvitro.customer.features.system

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.IconButtonLook

/**
 * Banner shown while no network is available. Icon + text ride together as one
 * centered unit.
 *
 * The label is rendered in the body font with no letter-spacing.
 */
@Composable
fun OfflineBanner(modifier: Modifier = Modifier) {
    // Read from LocalDensity, so a change to the system font size recomposes the banner and
    // recomputes its line limit.
    val fontScale = LocalDensity.current.fontScale
    // Fields left unset here, such as font family and letter spacing, come from LocalTextStyle,
    // because Material3 Text merges this style over it.
    val bannerLabelStyle =
        TextStyle(
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    // spacedBy with CenterHorizontally keeps the icon and text 9dp apart and centers the pair as a
    // group. Merging descendant semantics makes the row read as a single node.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                // The offline banner is at least 36dp tall.
                .defaultMinSize(minHeight = 36.dp)
                .background(BkColor.Ink)
                .padding(horizontal = BkCustomer.Spacing.page, vertical = 8.dp)
                .semantics(mergeDescendants = true) {}
                .testTag("offline.banner"),
        horizontalArrangement = Arrangement.spacedBy(9.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative only; the merged row takes its meaning from the label.
        Icon(
            imageVector = Icons.Outlined.WifiOff,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = Color.White,
        )
        // Centered alignment only shows when the label wraps onto more than one line.
        Text(
            text = stringResource(R.string.system_offline_banner),
            textAlign = TextAlign.Center,
            maxLines = OfflineLayout.bannerMaxLines(fontScale),
            style = bannerLabelStyle,
        )
    }
}

/**
 * Offline card: Card surface with a 24dp ambient shadow and a Line border, a
 * WifiOff icon drawn in Ink, a 17sp semibold title that shrinks to fit, one
 * Muted note, then a compact centered Primary retry button.
 */
@Composable
fun OfflineCard(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Drives both the card's width cap and the title's line limit, so both follow the user's font
    // size.
    val fontScale = LocalDensity.current.fontScale
    // One shape is shared by the shadow, background and border so their outlines line up.
    val shape = RoundedCornerShape(BkCustomer.Radius.card)
    // Order matters here: the outer page padding comes before widthIn and shadow, so the margin
    // sits outside the card. The last padding, after the border, insets the content.
    Column(
        modifier =
            modifier
                .padding(horizontal = BkCustomer.Spacing.page)
                .widthIn(max = OfflineLayout.cardMaxWidth(fontScale))
                .shadow(
                    elevation = 24.dp,
                    shape = shape,
                    ambientColor = BkColor.Ink.copy(alpha = 0.14f),
                    spotColor = BkColor.Ink.copy(alpha = 0.14f),
                ).background(BkColor.Card, shape)
                .border(1.dp, BkColor.Line, shape)
                .padding(start = 14.dp, top = 22.dp, end = 14.dp, bottom = 16.dp)
                .testTag("offline.card"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative; the heading below carries the meaning for accessibility.
        Icon(
            imageVector = Icons.Outlined.WifiOff,
            contentDescription = null,
            modifier = Modifier.height(30.dp).size(32.dp),
            tint = BkColor.Ink,
        )
        // With minScale 0.8 the 17sp title can shrink to 13.6sp at the smallest. Heading semantics
        // let screen readers jump to it.
        ShrinkToFitText(
            text = stringResource(R.string.system_offline_check),
            modifier = Modifier.padding(top = 10.dp).semantics { heading() },
            maxLines = OfflineLayout.titleMaxLines(fontScale),
            minScale = 0.8f,
            style =
                TextStyle(
                    color = BkColor.Ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                ),
        )
        // No maxLines, so the note wraps freely at any font scale.
        Text(
            text = stringResource(R.string.system_offline_update_note),
            modifier = Modifier.padding(top = 4.dp),
            textAlign = TextAlign.Center,
            style =
                TextStyle(
                    color = BkColor.Muted,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                ),
        )
        // onRetry is passed straight through; the card keeps no retry state of its own.
        BkIconButton(
            text = stringResource(R.string.common_retry),
            look = IconButtonLook.Primary,
            onClick = onRetry,
            modifier = Modifier.padding(top = 14.dp),
            height = 40.dp,
            12.dp,
            false,
        )
    }
}

/**
 * Text that steps its font size (and a specified line height) down by 5% per
 * layout pass while it overflows, never below [minScale]. Nothing is drawn until
 * the final size has settled, so intermediate sizes never flash on screen.
 */
@Composable
fun ShrinkToFitText(
    text: String,
    modifier: Modifier = Modifier,
    maxLines: Int,
    minScale: Float,
    style: TextStyle,
) {
    // Keyed on text, style and maxLines, so any change restarts the shrink from full size.
    var scale by remember(text, style, maxLines) { mutableFloatStateOf(1f) }
    // Reset together with scale so a new input is hidden again until it settles.
    var ready by remember(text, style, maxLines) { mutableStateOf(false) }
    // While hidden the text still takes up its layout space; only drawing is skipped.
    Text(
        text = text,
        modifier = modifier.drawWithContent { if (ready) drawContent() },
        maxLines = maxLines,
        onTextLayout = { layout ->
            if (layout.hasVisualOverflow && scale > minScale + 0.001f) {
                // Each overflowing pass lowers scale by 0.05, which recomposes and lays out again.
                // With minScale 0.8 the steps are 1.0, 0.95, 0.9, 0.85, 0.8. The 0.001 margin in
                // the check stops the loop when float rounding leaves scale just above 0.8.
                scale = maxOf(minScale, scale - 0.05f)
            } else {
                // Reached when the text fits or when scale has hit minScale. In the second case
                // the text is drawn even though it still overflows.
                ready = true
            }
        },
        style =
            style.copy(
                fontSize = style.fontSize * scale,
                lineHeight = if (style.lineHeight.isSpecified) style.lineHeight * scale else style.lineHeight,
            ),
    )
}
