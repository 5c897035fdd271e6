/*
 * Lays out a sub-screen top bar whose title size, width and row are chosen at measure time. A
 * SubcomposeLayout first measures the back button, the trailing row and the optional collapsible
 * row. It then uses their widths to find how much room the title has. A TextMeasurer tries each
 * scale in TITLE_SCALES until the title fits. The resulting BarFit decides the title's width,
 * scale and line limit, whether collapsible content is shown, and whether the title moves to its
 * own row. Only then is the title subcomposed and measured, and every child placed in either the
 * inline or the stacked arrangement.
 */
package it.selvitro.customer.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R

/** Scale del titolo provate in ordine finché il testo entra senza spezzare parole. */
private val TITLE_SCALES = listOf(1.0f, 0.95f, 0.9f, 0.85f, 0.8f)

/**
 * Barra sub-screen: titolo 18sp centrato, freccia indietro, safe area superiore e area tap minima.
 *
 * Il contenuto `collapsible` opzionale resta accanto al titolo solo se c'è spazio; il titolo
 * prova scale decrescenti e, se non entra in linea, va su una riga sotto back e trailing.
 */
@Composable
fun BkSubScreenBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    backTint: Color = BkColor.azure,
    collapsible: (@Composable RowScope.() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val backLabel = stringResource(R.string.common_back)
    val density = LocalDensity.current
    // At a font scale of 1.3 or more, the title may use a third line before it counts as not
    // fitting.
    val maxLines = if (density.fontScale >= 1.3f) 3 else 2
    val measurer = rememberTextMeasurer()
    // Scales are applied later by copying this style with fontSize multiplied, so 18sp at 0.9
    // becomes 16.2sp.
    val titleStyle = TextStyle(
        color = BkColor.ink,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )

    SubcomposeLayout(
        modifier = modifier
            .testTag("subScreen.bar")
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = 12.dp)
            .defaultMinSize(minHeight = 56.dp),
    ) { parentConstraints ->
        val childConstraints = parentConstraints.copy(minWidth = 0, minHeight = 0)
        // The same gap separates the title from each neighbour, and half of it is added to the
        // stacked height.
        val spacingPx = 8.dp.roundToPx()
        // Slots are measured with the parent's minimum width and height zeroed, so a child is not
        // stretched to the bar's 56dp minimum height.
        val backPlaceables = subcompose("back") {
            // Area tap minima con la freccia ancorata al bordo sinistro.
            Box(
                modifier = Modifier
                    .size(BkCustomer.Size.minTouch)
                    .clickable(role = Role.Button, onClick = onBack)
                    .semantics { contentDescription = backLabel },
                contentAlignment = Alignment.CenterStart,
            ) {
                Icon(
                    imageVector = Icons.Outlined.ChevronLeft,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = backTint,
                )
            }
        }.map { it.measure(childConstraints) }
        val trailingPlaceables = subcompose("end") {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                trailing()
            }
        }.map { it.measure(childConstraints) }
        // The collapsible row is measured only when provided; otherwise the list is empty and its
        // width counts as 0. It is measured even if the chosen fit later hides it.
        val collapsiblePlaceables = collapsible?.let {
            subcompose("collapsible") {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) { it() }
            }.map { it.measure(childConstraints) }
        }.orEmpty()

        // Each slot's width is the widest of its placeables, or 0 when the slot produced none.
        val leadingWidth = backPlaceables.maxOfOrNull { it.width } ?: 0
        val trailingWidth = trailingPlaceables.maxOfOrNull { it.width } ?: 0
        val collapseWidth = collapsiblePlaceables.maxOfOrNull { it.width } ?: 0

        // The title width is the full width minus back, trailing and two gaps, minus the
        // collapsible width plus one gap when shown, clamped at 0. For example, 360 − 48 − 40 − 16
        // − (60 + 8) = 188px with the collapsible content, or 256px without it.
        fun titleWidthFor(showsContracted: Boolean): Int {
            val contractedWidth = if (showsContracted && collapseWidth > 0) collapseWidth + spacingPx else 0
            return (
                parentConstraints.maxWidth - leadingWidth - trailingWidth -
                    spacingPx * 2 - contractedWidth
                ).coerceAtLeast(0)
        }

        // Returns the first scale, largest first, at which the title fits the given width; null if
        // none of them does.
        fun firstFit(width: Int): Float? = TITLE_SCALES.firstOrNull { scale ->
            val measured = measurer.measure(
                text = AnnotatedString(title),
                style = titleStyle.copy(fontSize = titleStyle.fontSize * scale),
                maxLines = maxLines,
                constraints = Constraints(maxWidth = width),
            )
            // A scale is rejected when the text is cut by maxLines or width, or when the
            // TextBreaks check on the measured layout fails.
            !measured.hasVisualOverflow && !TextBreaks.splitsAWord(measured)
        }

        // Attempts run in order: inline beside the collapsible content (only if it exists), inline
        // without it, stacked at full width, and finally stacked at the smallest scale with
        // unlimited lines, which always yields a fit.
        val fit = collapsiblePlaceables.takeIf { it.isNotEmpty() }
            ?.let { _ -> firstFit(titleWidthFor(true))?.let { BarFit(true, titleWidthFor(true), it, maxLines) } }
            ?: firstFit(titleWidthFor(false))?.let { BarFit(false, titleWidthFor(false), it, maxLines) }
            ?: firstFit(parentConstraints.maxWidth)?.let { BarFit(false, parentConstraints.maxWidth, it, maxLines, true) }
            // Oltre fine scala: scala minima e righe illimitate, titolo a piena larghezza.
            ?: BarFit(false, parentConstraints.maxWidth, TITLE_SCALES.last(), Int.MAX_VALUE, true)

        // When the fit hides the collapsible content, it stays subcomposed but is never placed.
        val collapsed = collapsiblePlaceables.takeIf { fit.showsCollapsible }.orEmpty()
        // The title is composed only after the fit is known and gets a fixed width, so its centred
        // alignment centres within the computed slot rather than the whole bar.
        val titlePlaceables = subcompose("title") {
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
                style = titleStyle.copy(fontSize = titleStyle.fontSize * fit.scale),
                maxLines = fit.maxLines,
            )
        }.map { it.measure(Constraints.fixedWidth(fit.titleWidth)) }
        val collapsedHeight = collapsed.maxOfOrNull { it.height } ?: 0
        val titleHeight = titlePlaceables.maxOfOrNull { it.height } ?: 0

        // Stacked height is the taller of back and trailing, plus half a gap and the title height,
        // and never less than the parent's minimum height.
        if (fit.stacked) {
            val lineHeight = maxOf(
                backPlaceables.maxOfOrNull { it.height } ?: 0,
                trailingPlaceables.maxOfOrNull { it.height } ?: 0,
            )
            val height = maxOf(lineHeight + spacingPx / 2 + titleHeight, parentConstraints.minHeight)
            layout(parentConstraints.maxWidth, height) {
                // Back and trailing are vertically centred within the top row only, not within the
                // full stacked height.
                backPlaceables.forEach { it.place(0, (lineHeight - it.height) / 2) }
                trailingPlaceables.forEach { it.place(parentConstraints.maxWidth - it.width, (lineHeight - it.height) / 2) }
                titlePlaceables.forEach { it.place(0, lineHeight) }
            }
        } else {
            // Inline height is the tallest of all parts, raised to the parent's minimum height.
            val height = maxOf(
                backPlaceables.maxOfOrNull { it.height } ?: 0,
                trailingPlaceables.maxOfOrNull { it.height } ?: 0,
                collapsedHeight,
                titleHeight,
                parentConstraints.minHeight,
            )
            layout(parentConstraints.maxWidth, height) {
                backPlaceables.forEach { it.place(0, (height - it.height) / 2) }
                trailingPlaceables.forEach { it.place(parentConstraints.maxWidth - it.width, (height - it.height) / 2) }
                // The title starts one gap after the back button. Its width from titleWidthFor
                // makes it end one gap before the collapsible content, or before trailing when the
                // collapsible content is hidden.
                val titleLeft = leadingWidth + spacingPx
                // Collapsible content is right-aligned, one gap left of the trailing row.
                collapsed.forEach { it.place(parentConstraints.maxWidth - trailingWidth - spacingPx - it.width, (height - it.height) / 2) }
                titlePlaceables.forEach { it.place(titleLeft, (height - it.height) / 2) }
            }
        }
    }
}
