/*
 * Renders a looked-up booking as a summary card in one of two layouts, chosen by SummaryStyle. The
 * preview is first widened to a TripSummary so the trips feature's status styling can decide
 * whether a status pill appears at all. Heading, StatusPill and InfoRow are shared pieces that
 * both layouts compose. The text itself comes from BookingSummaryText, and any of its nullable
 * results simply drops the matching row or line. Large text switches both the heading and the Add
 * status line to stacked, glyph-free layouts.
 */
package it.selvitro.customer.features.lookup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.api.BookingPreview
import it.selvitro.customer.api.TripSummary
import it.selvitro.customer.app.Strings
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSeparator
import it.selvitro.customer.design.BkStatusPill
import it.selvitro.customer.design.rememberStrings
import it.selvitro.customer.features.auth.TripTypeIcon
import it.selvitro.customer.features.trips.TripPill
import it.selvitro.customer.features.trips.TripStatusStyle

/** A preview widened to the trip card's model, so that [TripStatusStyle.pill] can style it. */
fun BookingPreview.asTripSummary(): TripSummary = TripSummary(
    ref = ref,
    vertical = vertical,
    status = status,
    title = title,
    startDate = startDate,
    startTime = startTime,
    guests = guests,
    isPast = false,
    total = total,
    paidAmount = paidAmount,
)

/**
 * The booking summary shown by the lookup, in its Found and Add styles.
 */
@Composable
fun BookingSummaryCard(preview: BookingPreview, style: SummaryStyle) {
    // Strings are remembered once here and passed down, so Heading and the info rows resolve text
    // through the same instance.
    val s = rememberStrings()
    // The summary is built with cancelled always false, so the pill reflects only the preview's
    // status; a null result means no pill section is drawn in either style.
    val pill = TripStatusStyle.pill(preview.asTripSummary(), s)
    when (style) {
        // Found is a bordered card whose sections are separated by inset hairlines; the heading
        // hides the price and shows the year.
        SummaryStyle.Found -> {
            val shape = RoundedCornerShape(BkCustomer.Radius.card)
            // Merging descendants lets accessibility services read the whole card as one node; the
            // test tag is what UI tests use to find it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(BkColor.card, shape)
                    .border(1.dp, BkColor.line, shape)
                    .semantics(mergeDescendants = true) {}
                    .testTag("lookup.preview"),
            ) {
                Heading(preview, showsPrice = false, withYear = true, s, modifier = Modifier.padding(BkCustomer.Spacing.l))
                // The separator sits inside the check, so an absent pill leaves no empty band and
                // no doubled line.
                if (pill != null) {
                    BkSeparator(Modifier.padding(horizontal = BkCustomer.Spacing.m))
                    Row(
                        modifier = Modifier.padding(horizontal = BkCustomer.Spacing.l, vertical = 14.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) { StatusPill(pill) }
                }
                BkSeparator(Modifier.padding(horizontal = BkCustomer.Spacing.m))
                // The reference row is always present, whatever the pill and paid results are.
                InfoRow(label = s.get(R.string.found_ref), value = preview.ref)
                // A null paid text drops both the row and its separator, so the card then ends on
                // the reference row without a trailing line.
                BookingSummaryText.paid(preview, s)?.let { paid ->
                    BkSeparator(Modifier.padding(horizontal = BkCustomer.Spacing.m))
                    InfoRow(label = s.get(R.string.found_paid), value = paid)
                }
            }
        }
        // Add is a compact tile with a green accent bar on its left edge; the heading shows the
        // price and omits the year.
        SummaryStyle.Add -> {
            val shape = RoundedCornerShape(BkCustomer.Radius.tile)
            // Computed once, this flag drives both the pill-row condition and each driver-note
            // placement below.
            val tba = BookingSummaryText.driverToBeAssigned(preview)
            // IntrinsicSize.Min gives the row a definite height equal to its tallest child, which
            // lets the accent bar's fillMaxHeight match the text column rather than the parent's
            // maximum. Clipping comes before the background so the bar's corners follow the
            // rounded shape.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
                    .clip(shape)
                    .background(BkColor.card)
                    .border(1.dp, BkColor.line, shape)
                    .semantics(mergeDescendants = true) {}
                    .testTag("add.preview"),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Box(Modifier.width(4.dp).fillMaxHeight().background(BkColor.ok))
                // Weight 1 gives the text column all the width left after the 4dp bar.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(BkCustomer.Spacing.l),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Heading(preview, showsPrice = true, withYear = false, s)
                    // The status line appears only when there is a pill, a driver note, or both;
                    // with neither, the tile shows just the heading.
                    if (pill != null || tba) {
                        // The driver note is held as a composable lambda so the stacked and inline
                        // layouts below draw the same content.
                        val driverTba = @Composable {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(Modifier.size(10.dp).background(BkColor.amber, CircleShape))
                                Text(
                                    s.get(R.string.add_driver_tba),
                                    style = TextStyle(color = BkCustomer.Colors.amberText, fontSize = 15.sp),
                                )
                            }
                        }
                        // Large text stacks the pill and the driver note instead of lining them up.
                        if (isLargeText()) {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
                            ) {
                                if (pill != null) StatusPill(pill)
                                if (tba) driverTba()
                            }
                        } else {
                            // Inline, the pill and the note share one centred line, which can run
                            // out of width when text is large.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                if (pill != null) StatusPill(pill)
                                // The vertical divider appears only between two items, never
                                // beside a lone pill or a lone note.
                                if (pill != null && tba) {
                                    Box(Modifier.size(width = 1.dp, height = 22.dp).background(BkColor.line2))
                                }
                                if (tba) driverTba()
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The kind glyph and the two-line heading shared by both styles. */
@Composable
private fun Heading(
    preview: BookingPreview,
    showsPrice: Boolean,
    withYear: Boolean,
    s: Strings,
    modifier: Modifier = Modifier,
) {
    // The modifier from the caller is placed before fillMaxWidth, so Found's padding insets the
    // whole heading, glyph included.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Large text drops the glyph to leave room for the heading.
        if (!isLargeText()) {
            TripTypeIcon(preview.vertical, size = 30.dp, modifier = Modifier.width(52.dp))
        }
        // Weight 1 lets the text column take all the width the glyph leaves, or the full row once
        // the glyph is dropped.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title line is always shown; only the detail line below can be absent.
            Text(
                BookingSummaryText.titleLine(preview, s),
                style = TextStyle(color = BkColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            )
            // A null detail line leaves the title alone in the column, with no gap from the 5dp
            // spacing.
            BookingSummaryText.detailLine(preview, withYear, showsPrice, s)?.let {
                // Protect the space of "€ 350,00" so it cannot wrap alone.
                Text(
                    it.replace("€ ", "€\u00a0"),
                    style = TextStyle(color = BkColor.muted, fontSize = 15.sp),
                )
            }
        }
    }
}

/**
 * Maps a TripPill onto the design system's pill at a fixed text size, so both layouts draw the
 * status identically.
 */
@Composable
private fun StatusPill(pill: TripPill) {
    BkStatusPill(
        text = pill.text,
        tone = pill.tone,
        icon = pill.icon.vector,
        fontSize = 14.sp,
    )
}

/** Label and value on one row. */
@Composable
private fun InfoRow(label: String, value: String) {
    // The 52dp minimum keeps short rows at a steady height; longer content can still grow the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = BkCustomer.Spacing.l),
        horizontalArrangement = Arrangement.spacedBy(BkCustomer.Spacing.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted label is measured after the unweighted value, so a long value keeps its
        // width and the label is squeezed into what remains.
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = TextStyle(color = BkColor.muted, fontSize = 16.sp),
        )
        // The value stays on one line and ellipsizes.
        Text(
            value,
            style = TextStyle(color = BkColor.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}
