package it.selvitro.customer.features.product

import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.EventBusy
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.api.ProductDetail
import it.selvitro.customer.api.RentalSheet
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.BkSeparator

/** Empty slot content for the rental bottom sheet; the flag is ignored. */
val rentalSheetContent: @Composable (flag: Boolean) -> Unit = {}

/*
 * Renders a rental product's detail page from a RentalSheet. RentalSheetDetailContent stacks a
 * header (title, place line, price), then every sheet section, then the description.
 * RentalSheetSections draws the sections in list order and calls a caller-supplied hook exactly
 * once when there is no "where" section, so extra content such as delivery lands under "where" if
 * it exists and at the end otherwise. Each section shows rows with icon tiles, a wrapping set of
 * chips and a two-column included/not-included grid. Every text style goes through textStyle, so
 * only size, colour and weight vary.
 */
/**
 * Shared style builder: colour defaults to ink and weight to Normal, so most call sites pass only
 * a size.
 */
private fun textStyle(
    size: TextUnit,
    color: Color = BkColor.ink,
    weight: FontWeight = FontWeight.Normal,
): TextStyle = TextStyle(color = color, fontSize = size, fontWeight = weight)

/** Maps a row's icon key to its outlined icon; unknown keys get the info icon. */
fun rentalSheetIcon(key: String): ImageVector = when (key) {
    "pickup" -> Icons.Outlined.Place
    "km" -> Icons.Outlined.Speed
    "fuel" -> Icons.Outlined.LocalGasStation
    "age" -> Icons.Outlined.Person
    "licence" -> Icons.Outlined.Badge
    "deposit" -> Icons.Outlined.Lock
    "excess" -> Icons.Outlined.Shield
    "season" -> Icons.Outlined.CalendarMonth
    "extras" -> Icons.Outlined.ReceiptLong
    "closure" -> Icons.Outlined.EventBusy
    "cancel" -> Icons.Outlined.VerifiedUser
    "notes" -> Icons.Outlined.Notes
    else -> Icons.Outlined.Info
}

/**
 * The "📍 place · minutes" line. Nothing composes when there is no place
 * label.
 */
@Composable
fun RentalPlaceLine(sheet: RentalSheet) {
    // The early return means no Row is composed at all, so a sheet with minutes but no place shows
    // nothing here.
    val place = sheet.place ?: return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = BkCustomer.Spacing.page)
            .semantics(mergeDescendants = true) { }
            .testTag("rental.place"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("📍", style = textStyle(15.sp))
        Text(
            place,
            style = textStyle(15.sp, weight = FontWeight.SemiBold),
        )
        // Minutes only appear when non-null and get a leading middle-dot separator, so "Centro"
        // and "10 min" render as "📍 Centro · 10 min".
        sheet.minutesLabel?.let { minutes ->
            Text(
                "· $minutes",
                style = textStyle(15.sp, BkColor.azure2, FontWeight.SemiBold),
            )
        }
    }
}

/**
 * The rental detail body: every section of [sheet] in order. [afterWhere]
 * is called with true right after the "where" section, or once with false
 * at the end when there is no such section.
 */
@Composable
fun RentalSheetSections(
    sheet: RentalSheet,
    afterWhere: @Composable (afterWhereSection: Boolean) -> Unit = {},
) {
    // A plain local rather than remembered state: it is set and read within the same composition
    // pass, so it needs no survival across recompositions.
    var placedDelivery = false
    sheet.sections.forEach { section ->
        RentalSheetSection(section)
        // The match is on the exact id. Sections [price, where, rules] call afterWhere(true) right
        // after "where" and never call it with false. A second section with id "where" would
        // trigger the hook again.
        if (section.id == "where") {
            afterWhere(true)
            placedDelivery = true
        }
    }
    // Sections [price, rules] reach here unflagged, so the hook runs once with false after the
    // last section. An empty section list also ends up here.
    if (!placedDelivery) afterWhere(false)
}

/** One section: its title above a panel of rows, chips and checks. */
@Composable
private fun RentalSheetSection(section: RentalSheet.Section) {
    // The panel's test tag is derived from the section id, for example "rental.section.where".
    ProductSection(section.title) {
        ProductPanel(
            modifier = Modifier.testTag("rental.section.${section.id}"),
            padding = 14.dp,
        ) {
            Column(Modifier.fillMaxWidth()) {
                // Separators go only between rows, so three rows get two separators and a single
                // row gets none.
                section.rows.forEachIndexed { i, row ->
                    if (i > 0) BkSeparator()
                    RentalSheetRow(row)
                }

                // Chips, each with an optional note, after an optional intro line.
                if (section.chips.isNotEmpty()) {
                    // The intro is drawn only when there are chips to introduce. Its top padding
                    // drops to 0.dp when no rows sit above it, so it does not open with an extra
                    // gap.
                    section.chipsIntro?.let { intro ->
                        Text(
                            intro,
                            modifier = Modifier.padding(
                                top = if (section.rows.isEmpty()) 0.dp else 2.dp,
                                bottom = 8.dp,
                            ),
                            style = textStyle(13.sp, BkColor.muted),
                        )
                    }
                    // FlowRow wraps chips onto new lines as width runs out, with 6.dp gaps both
                    // across and down.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        section.chips.forEach { chip ->
                            Row(
                                modifier = Modifier
                                    .background(BkColor.card2, RoundedCornerShape(20.dp))
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(
                                    chip.label,
                                    style = textStyle(13.sp, weight = FontWeight.SemiBold),
                                )
                                // A blank note is skipped entirely, so the chip shows only its
                                // bold label.
                                if (chip.note.isNotBlank()) {
                                    Text(
                                        chip.note,
                                        style = textStyle(13.sp, BkColor.muted),
                                    )
                                }
                            }
                        }
                    }
                }

                // Yes/no grid in two columns: ✓ included, ✕ not included.
                if (section.checks.isNotEmpty()) {
                    // Splits the checks into rows of two: five checks become [a,b], [c,d], [e].
                    val pairs = section.checks.chunked(2)
                    pairs.forEach { pair ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 3.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            pair.forEach { check ->
                                Row(
                                    modifier = Modifier.weight(1f),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // The included flag picks both the glyph and the colour: ✓ in
                                    // ok, ✕ in danger.
                                    Text(
                                        if (check.included) "✓" else "✕",
                                        style = textStyle(
                                            14.sp,
                                            if (check.included) BkColor.ok else BkColor.danger,
                                            FontWeight.Bold,
                                        ),
                                    )
                                    Text(check.label, style = textStyle(14.sp))
                                }
                            }
                            // Odd count: keep the left column left.
                            if (pair.size == 1) Box(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * One row: an icon tile (see [rentalSheetIcon]), a title, an optional
 * detail line and an optional value at the end.
 */
@Composable
private fun RentalSheetRow(row: RentalSheet.Row) {
    // Descendants are merged so the title, detail and value read as one node; the icon carries no
    // description and is decorative.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp)
            .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A 32.dp rounded tile with a 1.dp border; the 17.dp icon is centred inside it.
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(BkColor.card2, RoundedCornerShape(9.dp))
                .border(1.dp, BkColor.line, RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                rentalSheetIcon(row.icon),
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = BkColor.muted,
            )
        }
        // Weight 1f lets the text column take all remaining width, which pushes the optional value
        // to the row's end edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                row.title,
                style = textStyle(15.sp, weight = FontWeight.SemiBold),
            )
            // A blank detail is treated the same as null, so no empty muted line adds height.
            row.detail?.takeIf { it.isNotBlank() }?.let { detail ->
                Text(detail, style = textStyle(13.sp, BkColor.muted))
            }
        }
        // The value is dropped when null or blank; otherwise it is bold and top-aligned with the
        // title.
        row.value?.takeIf { it.isNotBlank() }?.let { value ->
            Text(value, style = textStyle(15.sp, weight = FontWeight.Bold))
        }
    }
}

/**
 * Full rental detail layout: 20.dp between the header, the sections and the description, and 10.dp
 * within the header. The delivery state is optional and is slotted into the sections through the
 * afterWhere hook.
 */
@Composable
fun RentalSheetDetailContent(
    detail: ProductDetail,
    sheet: RentalSheet,
    subtitle: String?,
    delivery: RentalDeliveryState?,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the card title and the given subtitle are supplied; the other title-block
            // inputs are passed as null or empty.
            ProductTitleBlock(detail.card.title, null, null, emptyList(), subtitle)
            RentalPlaceLine(sheet)
            ProductPriceBlock(detail.card)
        }
        // The hook decides where delivery appears. If there is a "where" section, underWhere is
        // true and delivery follows it. Otherwise it is false and delivery comes after the last
        // section. With no delivery state, the hook draws nothing.
        RentalSheetSections(sheet) { underWhere ->
            if (delivery != null) {
                RentalDeliverySection(delivery, underWhere)
            }
        }
        // The description panel is omitted when the description is empty or only whitespace.
        if (detail.description.isNotBlank()) {
            ProductDescriptionPanel(detail.description)
        }
    }
}
